// Stands in for the real mail service: each mail becomes one text file in
// MAIL_DIR (default ./mail), named <timestamp>-<to>.txt, so the newest sorts last.
const fs = require('fs');
const path = require('path');

module.exports = () => {
  const dir = process.env.MAIL_DIR || path.join(__dirname, 'mail');
  return {
    sendMail({ to, subject, text }) {
      fs.mkdirSync(dir, { recursive: true });
      const name = `${new Date().toISOString().replace(/[:.]/g, '-')}-${String(to).replace(/[^\w@.+-]/g, '_')}.txt`;
      const file = path.join(dir, name);
      fs.writeFileSync(file, `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
      console.log(`mail to ${to}: ${subject} -> ${file}`);
      return Promise.resolve();
    },
  };
};
