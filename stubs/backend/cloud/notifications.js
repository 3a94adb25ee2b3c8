// Notifications: the social ones are Notifications rows {type, fromUser, toUser, media, comment} that the acting
// functions write through notify(); the forum ones are the Response rows (replies, ratings, thread votes) about the
// user's threads and responses. Follow requests to a private user are Follow rows {pending: true} (follows.js).
const M = {useMasterKey: true};
const {signedIn, recount, countMedia} = require('./accounts');

// A Notifications row telling toUserId of fromUser's action; none for one's own actions.
function notify(type, fromUser, toUserId, media, comment) {
	if (!toUserId || toUserId === fromUser.id)
		return;
	const row = new Parse.Object('Notifications', {type, fromUser, toUser: Parse.User.createWithoutData(toUserId)});
	if (media)
		row.set('media', media);
	if (comment)
		row.set('comment', comment);
	row.setACL(new Parse.ACL({[toUserId]: {read: true}}));
	return row.save(null, M);
}
module.exports = {notify};

// Users newly tagged in a post hear of it from the post's owner; a new post counts in its owner's totalMedia.
Parse.Cloud.afterSave('Media', async request => {
	if (!request.original)
		await countMedia(request.object.get('fromUser'));
	const before = request.original ? request.original.get('taggedUsers') || [] : [];
	for (const id of request.object.get('taggedUsers') || [])
		if (!before.includes(id))
			await notify('tag', request.object.get('fromUser'), id, request.object);
});

// {} -> the caller's Notifications, newest first
Parse.Cloud.define('getNotifications', async request => new Parse.Query('Notifications').equalTo('toUser', signedIn(request))
	.include(['fromUser', 'media', 'comment']).descending('createdAt').limit(100).find(M));

// {} -> others' replies to the caller's threads or responses, likes of the caller's responses, votes for the caller's threads
Parse.Cloud.define('getForumNotifications', async request => {
	const user = signedIn(request);
	const responses = (type, state) => new Parse.Query('Response').equalTo('type', type).equalTo('state', state).notEqualTo('creator', user)
		.include(['creator', 'thread']).descending('createdAt').limit(100);
	// One query each, not an $or: on Postgres an $or naming a column that no row has had yet finds nothing at all.
	const found = new Map();
	for (const query of [responses('post', 'approved').matchesQuery('thread', new Parse.Query('Thread').equalTo('creator', user)),
		responses('post', 'approved').equalTo('parentResponseCreator', user),
		responses('rating', 'like').equalTo('parentResponseCreator', user),
		responses('threadVote', 'upVote').equalTo('threadCreator', user)])
		for (const response of await query.find(M))
			found.set(response.id, response);
	return [...found.values()].sort((a, b) => b.createdAt - a.createdAt).slice(0, 100);
});

// {requestingUser: id, approve}: the caller lets the user follow them (the request becomes a follow) or turns them down
Parse.Cloud.define('followRequestResponse', async request => {
	const user = signedIn(request);
	const requester = await new Parse.Query(Parse.User).get(request.params.requestingUser, M);
	const pending = await new Parse.Query('Follow').equalTo('fromUser', requester).equalTo('toUser', user).equalTo('pending', true).find(M);
	if (!pending.length)
		throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No follow request');
	const notes = await new Parse.Query('Notifications').equalTo('type', 'request').equalTo('fromUser', requester).equalTo('toUser', user).find(M);
	await Parse.Object.destroyAll(pending, M);
	if (!request.params.approve) {
		await Parse.Object.destroyAll(notes, M);
		return true;
	}
	requester.relation('tracking').add(user);
	notes.forEach(note => note.set('type', 'follow'));
	await recount(requester, user, notes);
	return true;
});
