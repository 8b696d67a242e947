/*
 * User record kept in LocalStore; its storage key is the type field, so every user saved with the
 * same type shares one slot, as in localuser-<type>.
 */
package com.daltarix.cache;

public class LocalUser extends StoredObject<LocalUser> {
    public String type;
    public String name;
    public String email;
    public String status;
    public String city;
    public String password;
    public String referral;
    public String phone;

    /**
     * Phone is left unset here, and the parameters put password before status, unlike the field
     * order.
     */
    public LocalUser(String type, String name, String email, String password, String status, String city, String referral) {
        super(LocalUser.class);
        this.type = type;
        this.name = name;
        this.email = email;
        this.status = status;
        this.city = city;
        this.password = password;
        this.referral = referral;
    }

    public LocalUser() {
        super(LocalUser.class);
    }

    @Override
    public String getKey() {
        return type;
    }
}
