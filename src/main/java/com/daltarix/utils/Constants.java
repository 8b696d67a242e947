/*
 * Shared string keys, so every reader and writer of a value agrees on its name. They cover the
 * local store, intent extras and saved state, then Parse class names and the field names of each
 * class. Some values repeat across groups, such as "clientId", "requestId", "cidade", "nome" and
 * "ativo"; each only has meaning within its own store, bundle or class.
 */
package com.daltarix.utils;

public class Constants {

    /* Local store keys */
    public static final String EMAIL_KEY = "email";
    public static final String IS_DRIVER_KEY = "isDriver";
    public static final String IS_AVAILABLE_KEY = "isAvailable";
    public static final String TOKEN_KEY = "token";
    public static final String IS_LOGGED_IN_KEY = "isLoggedIn";
    public static final String LOGIN_ATTEMPTS_KEY = "loginAttempts";
    public static final String CLIENT_ID_KEY = "clientId";
    public static final String REQUEST_ID_KEY = "requestId";
    public static final String REQUEST_ACTIVE_KEY = "requestActive";
    public static final String RACE_IN_PROGRESS_KEY = "raceInProgress";
    public static final String LOCAL_USER_KEY = "localUser";

    /* Intent extras */
    public static final String EXTRA_RESUME_REQUEST = "resumeRequest";
    public static final String EXTRA_RACE_FROM_SPLASH = "raceFromSplash";
    /**
     * TrafficCorrida also reads and writes this extra as the literal "idCorrida", so this value
     * must stay in step with it.
     */
    public static final String EXTRA_RACE_ID = "idCorrida";
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_APP_PROMO_ID = "appPromoId";

    /* Saved state */
    public static final String KEY_SEARCHING = "searching";
    public static final String KEY_REMAINING_SECONDS = "remainingSeconds";
    public static final String KEY_REQUEST_ID = "requestId";
    public static final String KEY_AUTO_LAUNCHED = "autoLaunched";
    /**
     * Despite their group, KEY_USES_PROMO and KEY_PROMO_ID also name result extras that
     * PagamentoActivity returns.
     */
    public static final String KEY_USES_PROMO = "usesPromo";
    public static final String KEY_PROMO_ID = "promoId";
    public static final String KEY_HAS_ESTIMATE = "hasEstimate";

    /* Classes */
    public static final String CLASS_RACE = "Corrida";
    public static final String CLIENT_CLASS = "Cliente";
    /**
     * Promocao rows are matched by PROMO_CODE together with PROMO_ACTIVE, or by KEY_CLIENT, the
     * same "cliente" field name used on Corrida.
     */
    public static final String CLASS_PROMO = "Promocao";
    public static final String CLASS_PAYMENT_METHOD = "FormaPagamento";
    public static final String REVIEW_CLASS = "Avaliacao";
    public static final String AD_CLASS_NAME = "Anuncio";

    /* Corrida */
    public static final String KEY_CLIENT = "cliente";
    public static final String KEY_ORIGIN = "origem";
    public static final String KEY_DESTINATION = "destino";
    public static final String KEY_REFERENCE = "referencia";
    public static final String KEY_NEIGHBORHOOD = "bairro";
    public static final String KEY_CITY = "cidade";
    public static final String KEY_STATE = "estado";
    public static final String KEY_NOTE = "observacao";
    public static final String KEY_ADDRESS = "endereco";
    public static final String KEY_NUMBER = "numero";
    public static final String KEY_DATE = "data";
    public static final String KEY_ESTIMATED_PRICE = "precoEstimado";
    public static final String KEY_RACE_OPTIONS = "touca";
    /**
     * Holds a pointer, not text: readers take its object id and compare it with the RideStatus ids
     * or pass it to AppUtils.getStatusMessage.
     */
    public static final String KEY_RACE_STATUS = "status";
    /**
     * Pointer to the driver row, whose id TrafficCorrida sends to the getDriver cloud function.
     */
    public static final String KEY_DRIVER = "taxista";
    /**
     * Also the intent extra that PagamentoActivity reads and returns; its value is a
     * FormaPagamento object id from PaymentFormat.IDS.
     */
    public static final String KEY_PAYMENT_METHOD = "formaPagamento";
    public static final String KEY_PROMO = "promocao";
    /**
     * Read as a Number; CorridasAdapter shows a missing value as 0.
     */
    public static final String RACE_PRICE = "preco";
    public static final String RACE_RATING = "avaliacao";

    /* Promocao */
    public static final String KEY_PROMO_USES = "usos";
    public static final String PROMO_CODE = "codigo";
    public static final String PROMO_ACTIVE = "ativo";

    /* Avaliacao */
    public static final String REVIEW_RIDE = "corrida";
    public static final String REVIEW_COMMENT = "comentario";
    public static final String REVIEW_RIDE_RATING = "notaCorrida";
    public static final String REVIEW_BIKE_RATING = "notaMoto";
    public static final String REVIEW_HELMET_RATING = "notaCapacete";

    /* Cliente */
    public static final String CLIENT_USER = "user";
    public static final String CLIENT_CITY = "cidade";
    public static final String CLIENT_NAME = "nome";
    public static final String CLIENT_PHONE = "telefone";
    public static final String CLIENT_ACTIVE = "ativo";
    public static final String CLIENT_REFERRAL = "indicacao";

    /* Taxista */
    public static final String DRIVER_NAME = "nome";
    public static final String DRIVER_MOTORCYCLE = "moto";
    public static final String DRIVER_PERMIT = "permissao";

    /* Anuncio */
    public static final String AD_ACTIVE = "ativo";
    public static final String AD_CITIES = "cidades";
    public static final String AD_IMAGE = "imagem";
    public static final String AD_LINK = "link";
}
