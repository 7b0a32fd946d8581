// The app's own server logic: notifications, ratings, closing of old jobs, app version.
// Everything here runs with the master key, since other users may not write these rows.

const MASTER = { useMasterKey: true };

function notify(recipient, sender, action, text) {
	const not = new Parse.Object('Notification');
	not.set('recipient', recipient);
	if (sender)
		not.set('sender', sender);
	not.set('action', action);
	not.set('text', text);
	not.set('read', false);
	const acl = new Parse.ACL();
	acl.setReadAccess(recipient.id, true);
	acl.setWriteAccess(recipient.id, true);
	not.setACL(acl);
	return not.save(null, MASTER);
}

// Someone applied: the boss of the job is told.
Parse.Cloud.afterSave('Application', async (request) => {
	if (request.original)
		return;
	const appl = request.object;
	const job = await appl.get('job').fetch(MASTER);
	await notify(job.get('boss'), appl.get('jobber'), 'new_application:' + job.id, 'si è candidato per il tuo lavoro.');
});

// A job was posted or changed.
Parse.Cloud.afterSave('Job', async (request) => {
	const job = request.object;
	if (!request.original) {
		await notifyNewJob(job);
	} else if (job.get('applicationaccepted') && !request.original.get('applicationaccepted')) {
		// The boss chose an applicant: the chosen one and the others are told.
		const accepted = job.get('applicationaccepted');
		const appls = await new Parse.Query('Application').equalTo('job', job).limit(1000).find(MASTER);
		for (const appl of appls) {
			if (appl.id === accepted.id)
				await notify(appl.get('jobber'), job.get('boss'), 'accepted_application', 'ha scelto te per il suo lavoro!');
			else
				await notify(appl.get('jobber'), job.get('boss'), 'rejected_application', 'ha scelto un altro candidato per il suo lavoro.');
		}
	}
});

// Users whose saved categories and radius match a new job are told.
async function notifyNewJob(job) {
	const prefs = await new Parse.Query('UserPreference').equalTo('category', job.get('category')).limit(1000).find(MASTER);
	const done = {};
	for (const pref of prefs) {
		const user = pref.get('user');
		if (!user || user.id === job.get('boss').id || done[user.id])
			continue;
		const radius = pref.get('radius');
		// -1 and 101 (the app's "any distance", AppConfig.MAX_DISTANCE_RADIUS_KM_PLUS_ONE) have no limit.
		if (radius !== -1 && radius !== 101) {
			if (!pref.get('location') || !job.get('geolocation') || pref.get('location').kilometersTo(job.get('geolocation')) > radius)
				continue;
		}
		done[user.id] = true;
		const cats = await pref.relation('category').query().find(MASTER);
		const ids = cats.map((c) => c.id).join(',');
		await notify(user, null, 'new_jobs:' + ids + ':' + radius, 'ci sono nuovi lavori nelle categorie che segui.');
	}
}

// New feedback: the rated user is told and their rating is computed again from all feedback.
Parse.Cloud.afterSave('Feedback', async (request) => {
	if (request.original)
		return;
	const fb = request.object;
	const receiver = fb.get('receiver');
	const all = await new Parse.Query('Feedback').equalTo('receiver', receiver).limit(10000).find(MASTER);
	let sum = 0;
	for (const f of all)
		sum += f.get('rating') || 0;
	const user = Parse.User.createWithoutData(receiver.id);
	user.set('rating_num', all.length);
	user.set('rating_avg', all.length > 0 ? sum / all.length : 0);
	await user.save(null, MASTER);
	await notify(receiver, fb.get('author'), 'new_feedback:' + fb.get('job').id, 'ti ha lasciato un feedback.');
});

// The installed app version of a user's newest installation, 0 when unknown.
Parse.Cloud.define('appVersion', async (request) => {
	const inst = await new Parse.Query(Parse.Installation)
		.equalTo('user', Parse.User.createWithoutData(request.params.userId))
		.descending('updatedAt')
		.first(MASTER);
	if (!inst)
		return 0;
	return parseFloat(inst.get('appVersion')) || 0;
});

// Jobs without a chosen application older than JOB_MAX_AGE_HOURS are closed and their boss told.
// Called by index.js at start and every JOB_CHECK_SECONDS (default 60).
async function closeExpiredJobs() {
	const hours = process.env.JOB_MAX_AGE_HOURS ? parseFloat(process.env.JOB_MAX_AGE_HOURS) : 72;
	const limit = new Date(Date.now() - hours * 3600 * 1000);
	const jobs = await new Parse.Query('Job')
		.doesNotExist('applicationaccepted')
		.notEqualTo('closed', true)
		.lessThan('createdAt', limit)
		.limit(1000)
		.find(MASTER);
	for (const job of jobs) {
		job.set('closed', true);
		await job.save(null, MASTER);
		await notify(job.get('boss'), null, 'expired_job', 'il tuo lavoro è scaduto senza che fosse scelto un candidato.');
	}
}

module.exports = { closeExpiredJobs: closeExpiredJobs };

// Parse Server hides other users' authData; the app tells a Facebook account from an e-mail one by
// its presence (SessionHelper.getUserType), so linked accounts show their providers, without tokens.
Parse.Cloud.afterFind(Parse.User, async (request) => {
	if (request.master || request.objects.length === 0)
		return request.objects;
	const users = await new Parse.Query(Parse.User).containedIn('objectId', request.objects.map((u) => u.id)).find(MASTER);
	const providers = {};
	for (const user of users)
		if (user.get('authData'))
			providers[user.id] = user.get('authData');
	for (const user of request.objects)
		if (providers[user.id] && !user.get('authData')) {
			const authData = {};
			for (const provider of Object.keys(providers[user.id]))
				authData[provider] = {};
			user.set('authData', authData);
		}
	return request.objects;
});
