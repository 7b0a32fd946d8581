// Stand-in for a mail server behind a Parse Server e-mail adapter (such as an SMTP or
// Mailgun adapter): every mail Parse Server sends (address verification, password reset)
// is written as one text file in the mail folder (env MAIL_DIR, default server/mail).
const fs = require('fs');
const path = require('path');

const mailDir = process.env.MAIL_DIR || path.join(__dirname, '..', '..', 'server', 'mail');
let count = 0;

module.exports = {
	sendMail: function (mail) {
		fs.mkdirSync(mailDir, { recursive: true });
		count++;
		const name = Date.now() + '-' + process.pid + '-' + count + '-' + String(mail.to).replace(/[^A-Za-z0-9@._-]/g, '_') + '.txt';
		const body = 'To: ' + mail.to + '\nSubject: ' + mail.subject + '\n\n' + mail.text + '\n';
		fs.writeFileSync(path.join(mailDir, name), body);
		return Promise.resolve();
	}
};
