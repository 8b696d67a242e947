// Local Parse backend for the Daltarix app: http://localhost:1337/parse
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');

const url = 'http://localhost:1337/parse';
const server = new ParseServer({
  appId: 'daltarix',
  masterKey: 'daltarixMasterKey',
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  databaseURI: process.env.DATABASE_URI || 'postgres://daltarix:daltarix@127.0.0.1:5432/daltarix',
  serverURL: url,
  publicServerURL: url,
  appName: 'Daltarix',
  cloud: path.join(__dirname, 'cloud/main.js'),
  allowClientClassCreation: true,
  verifyUserEmails: false,
  // The app looks users up by objectId (referral code) and username (taken e-mail): users are public.
  enforcePrivateUsers: false,
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  emailAdapter: require('./mail-adapter')(),
  // Files (driver photos, ad images) are kept on disk, in ./files.
  filesAdapter: new (require('@parse/fs-files-adapter'))({ filesSubDirectory: '' }),
});

(async () => {
  await server.start();
  const app = express();
  // The app expects EMAIL_NOT_FOUND (205) for an unknown e-mail; parse-server 8 answers 101.
  app.use('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (b) => json(b && b.code === 101 ? { ...b, code: 205 } : b);
    next();
  });
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1', () => console.log(`parse-server listening on ${url}`));
})().catch((e) => { console.error(e); process.exit(1); });
