// Comments on a media (MediaComments rows), their likes, and reports of any object.
const M = {useMasterKey: true};

function getById(className, id) {
	return new Parse.Query(className).get(id, M);
}

const {notify} = require('./notifications');
const {signedIn} = require('./accounts');

// {mediaId, limit, after?} -> {comments oldest first, metadata {commentId: User}, requestLimitMatched: more exist}
Parse.Cloud.define('getCommentsByMediaId', async request => {
	const limit = request.params.limit || 15;
	const query = new Parse.Query('MediaComments').equalTo('mediaId', request.params.mediaId).ascending('createdAt').limit(limit + 1);
	if (request.params.after)
		query.greaterThan('createdAt', request.params.after);
	const comments = await query.find(M);
	const requestLimitMatched = comments.length > limit;
	comments.length = Math.min(comments.length, limit);
	const users = await new Parse.Query(Parse.User).containedIn('objectId', comments.map(c => c.get('userId'))).limit(limit).find(M);
	const metadata = {};
	for (const c of comments)
		metadata[c.id] = users.find(u => u.id === c.get('userId'));
	return {comments, metadata, requestLimitMatched};
});

// create {mediaId, comment, mediaOwnerId} -> the new MediaComments; delete {mediaId, delete: true, commentId}
Parse.Cloud.define('mediaComment', async request => {
	const user = signedIn(request);
	const p = request.params;
	const media = await getById('Media', p.mediaId);
	if (p.delete) {
		const comment = await getById('MediaComments', p.commentId);
		if (comment.get('mediaId') !== media.id || (comment.get('userId') !== user.id && media.get('fromUser').id !== user.id))
			throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not your comment');
		await Parse.Object.destroyAll(await new Parse.Query('Notifications').equalTo('comment', comment).find(M), M);
		await comment.destroy(M);
		media.increment('totalComments', -1);
		await media.save(null, M);
		return true;
	}
	const comment = new Parse.Object('MediaComments', {mediaId: media.id, userId: user.id, comment: p.comment, likedBy: []});
	await comment.save(null, M);
	media.increment('totalComments');
	await media.save(null, M);
	const owner = media.get('fromUser').id;
	await notify('comment', user, owner, media, comment);
	const names = (p.comment.match(/@[\w.]*\w/g) || []).map(n => n.substring(1).toLowerCase());
	if (names.length)
		for (const u of await new Parse.Query(Parse.User).containedIn('username', names).find(M))
			if (u.id !== owner)
				await notify('mention', user, u.id, media, comment);
	return comment;
});

// {commentId, mediaId, commentOwnerId, remove?}: adds or removes the user's id in likedBy
Parse.Cloud.define('thumbsUpComment', async request => {
	const user = signedIn(request);
	const comment = await getById('MediaComments', request.params.commentId);
	const media = Parse.Object.extend('Media').createWithoutData(comment.get('mediaId'));
	const rows = new Parse.Query('Notifications').equalTo('type', 'thumbsUp').equalTo('fromUser', user).equalTo('comment', comment);
	if (request.params.remove) {
		comment.remove('likedBy', user.id);
		await Parse.Object.destroyAll(await rows.find(M), M);
	} else {
		comment.addUnique('likedBy', user.id);
		if (!await rows.first(M))
			await notify('thumbsUp', user, comment.get('userId'), media, comment);
	}
	await comment.save(null, M);
	return true;
});

// {type?: Media|Thread|Response|User (none for a comment), id, reportType?}: adds the reporter to the object's flag list
Parse.Cloud.define('report', async request => {
	const user = signedIn(request);
	const className = {'': 'MediaComments', Media: 'Media', Thread: 'Thread', Response: 'Response', User: '_User'}[request.params.type || ''];
	const object = await getById(className, request.params.id);
	object.addUnique('flag', user.id);
	await object.save(null, M);
	return true;
});
