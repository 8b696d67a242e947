// Cloud functions called by the Daltarix app (classes Taxista, Cidade).
const RADIUS_KM = 4;
const num = (v) => (v === null || v === undefined || v === '' ? NaN : Number(v));

Parse.Cloud.define('getDriver', (req) =>
  new Parse.Query('Taxista').get(req.params.driverID, { useMasterKey: true }));

Parse.Cloud.define('getDriversOnline', async (req) => {
  const lat = num(req.params.latitude), lng = num(req.params.longitude);
  if (!Number.isFinite(lat) || !Number.isFinite(lng)) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'latitude e longitude são obrigatórias');
  }
  const here = new Parse.GeoPoint(lat, lng);
  const drivers = await new Parse.Query('Taxista')
    .equalTo('online', true)
    .withinKilometers('localizacao', here, RADIUS_KM, true)
    .find({ useMasterKey: true });
  // The Postgres adapter filters and sorts already; this guards the order and radius.
  const km = (d) => here.kilometersTo(d.get('localizacao'));
  return drivers.filter((d) => km(d) <= RADIUS_KM).sort((a, b) => km(a) - km(b));
});

Parse.Cloud.define('fareEstimate', async (req) => {
  const { cityName } = req.params;
  const [lat1, lng1, lat2, lng2] = ['lat1', 'lng1', 'lat2', 'lng2'].map((k) => num(req.params[k]));
  if (![lat1, lng1, lat2, lng2].every(Number.isFinite) || !cityName) return 'ERROR: parâmetros ausentes';
  if (Math.abs(lat1) > 90 || Math.abs(lat2) > 90 || Math.abs(lng1) > 180 || Math.abs(lng2) > 180) {
    return 'ERROR: coordenadas inválidas';
  }
  const city = await new Parse.Query('Cidade').equalTo('nome', cityName).first({ useMasterKey: true });
  if (!city) return 'ERROR: cidade não encontrada';
  const base = num(city.get('tarifaBase')), perKm = num(city.get('tarifaKm'));
  if (!Number.isFinite(base) || !Number.isFinite(perKm)) return 'ERROR: tarifa não definida';
  const km = new Parse.GeoPoint(lat1, lng1).kilometersTo(new Parse.GeoPoint(lat2, lng2));
  return new Intl.NumberFormat('pt-BR', { style: 'currency', currency: 'BRL' })
    .format(base + perKm * km).replace(/\u00a0/g, ' ');
});
