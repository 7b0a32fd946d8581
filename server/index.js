// The app's backend: Parse Server on PostgreSQL, seeded at start.
const path = require('path');
const { ParseServer } = require('parse-server');

process.chdir(__dirname);

const SERVER_URL = 'http://127.0.0.1:1337/parse';

const config = {
	appId: 'gogojobo',
	clientKey: 'gogojobo-client-key',
	masterKey: 'gogojobo-master-key',
	databaseURI: process.env.DATABASE_URI || 'postgres://gogojobo:gogojobo@127.0.0.1:5432/gogojobo',
	serverURL: SERVER_URL,
	publicServerURL: SERVER_URL,
	appName: 'GoGoJobo',
	host: '127.0.0.1',
	port: 1337,
	mountPath: '/parse',
	cloud: path.join(__dirname, 'cloud', 'main.js'),
	enforcePrivateUsers: false,
	protectedFields: { _User: { '*': [] } },
	protectedFieldsOwnerExempt: false,
	fileUpload: { enableForPublic: true },
	filesAdapter: { module: '@parse/fs-files-adapter', options: { filesSubDirectory: '' } },
	verifyUserEmails: true,
	preventLoginWithUnverifiedEmail: false,
	emailAdapter: require('../stubs/server/mail-adapter.js'),
	passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
	auth: { facebook: { module: require('../stubs/server/facebook-auth.js') } }
};

// The classes and fields of the data model, created up front.
const CLASSES = {
	_User: { rating_avg: 'Number', rating_num: 'Number' },
	Category: { title: 'String' },
	Job: { boss: 'Pointer:_User', category: 'Pointer:Category', price: 'Number', text: 'String', location: 'String', geolocation: 'GeoPoint', applicationaccepted: 'Pointer:Application', closed: 'Boolean' },
	Application: { job: 'Pointer:Job', jobber: 'Pointer:_User', offer: 'Number' },
	Feedback: { job: 'Pointer:Job', author: 'Pointer:_User', receiver: 'Pointer:_User', text: 'String', rating: 'Number' },
	Notification: { recipient: 'Pointer:_User', sender: 'Pointer:_User', action: 'String', text: 'String', read: 'Boolean' },
	UserPreference: { user: 'Pointer:_User', category: 'Relation:Category', radius: 'Number', location: 'GeoPoint' },
	Extra: { key: 'String', value: 'String' }
};

// In this order, so creation order and alphabetical order agree.
const CATEGORIES = ['Commissioni', 'Giardinaggio', 'Pulizie', 'Ripetizioni', 'Traslochi'];

const EXTRAS = {
	condizioni_duso: '<h3>Condizioni d\'uso</h3><p>Usando l\'app accetti queste condizioni d\'uso.</p><p>Gli annunci di lavoro e le candidature sono pubblicati dagli utenti, che ne sono responsabili. Il servizio mette in contatto chi cerca aiuto con chi lo offre e non partecipa agli accordi tra loro.</p>',
	privacy_doc: '<h3>Informativa sulla privacy</h3><p>I dati del profilo (nome, e-mail, foto, posizione) servono solo a far funzionare il servizio e a mostrare gli annunci vicini.</p><p>Non vengono ceduti a terzi. Puoi chiederne la cancellazione in qualsiasi momento.</p>'
};

const MASTER = { useMasterKey: true };

async function ensureClass(name, fields) {
	const schema = new Parse.Schema(name);
	let existing = null;
	try {
		existing = await schema.get();
	} catch (e) {
		existing = null;
	}
	let changed = false;
	for (const field of Object.keys(fields)) {
		if (existing && existing.fields[field])
			continue;
		const type = fields[field].split(':');
		if (type[0] === 'Pointer')
			schema.addPointer(field, type[1]);
		else if (type[0] === 'Relation')
			schema.addRelation(field, type[1]);
		else
			schema.addField(field, type[0]);
		changed = true;
	}
	if (!existing)
		await schema.save();
	else if (changed)
		await schema.update();
}

// A publicly readable row with these fields, unless a row with the same value of the field `key` exists.
async function ensureRow(className, key, fields) {
	if (await new Parse.Query(className).equalTo(key, fields[key]).first(MASTER))
		return;
	const row = new Parse.Object(className);
	row.set(fields);
	const publicRead = new Parse.ACL();
	publicRead.setPublicReadAccess(true);
	row.setACL(publicRead);
	await row.save(null, MASTER);
}

async function seed() {
	for (const name of Object.keys(CLASSES))
		await ensureClass(name, CLASSES[name]);
	for (const title of CATEGORIES)
		await ensureRow('Category', 'title', { title: title });
	for (const key of Object.keys(EXTRAS))
		await ensureRow('Extra', 'key', { key: key, value: EXTRAS[key] });
}

async function main() {
	await ParseServer.startApp(config);
	await seed();
	const cloud = require(config.cloud);
	const check = () => cloud.closeExpiredJobs().catch((e) => console.error('closing jobs failed', e));
	await check();
	setInterval(check, (parseFloat(process.env.JOB_CHECK_SECONDS) || 60) * 1000);
	// Parse Server only closes its HTTP server on SIGTERM; the interval would keep the process alive.
	process.on('SIGTERM', () => process.exit(0));
	console.log('gogojobo server listening on ' + SERVER_URL);
}

main().catch((e) => {
	console.error(e);
	process.exit(1);
});
