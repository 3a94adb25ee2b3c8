// The home feed and the media actions: homeFeed, likeMedia, getLikersOfMedia, getUsersByIds (`report` is in comments.js).
// Follows are the _User `tracking` relation; a like is an `Activity` row {type: 'like', user, person, media}
// (the app's parse/ParseDomain) and a `Notifications` row {type: 'like', fromUser, toUser, media} for the owner.
const master = { useMasterKey: true };
const { notify } = require('./notifications');
const { signedIn, hidden } = require('./accounts');

Parse.Cloud.define('homeFeed', async ({ user, params }) => {
	signedIn({ user });
	const config = await Parse.Config.get(master);
	const owners = params.onlySuggestedUsers
		? (config.get('suggestedUserIds') || []).map(id => Parse.User.createWithoutData(id))
		: [user, ...await user.relation('tracking').query().limit(1000).find(master)];
	const limit = params.limit || 12;
	// Newer pages are taken oldest first from `after`, so no item between the two sets is skipped.
	const page = query => {
		if (params.before) query.lessThan('createdAt', params.before);
		if (params.after) query.greaterThan('createdAt', params.after).ascending('createdAt');
		else query.descending('createdAt');
		return query.limit(limit).find(master);
	};
	const sets = [page(new Parse.Query('Media').containedIn('fromUser', owners).containedIn('type', ['image', 'video'])
		.exists('file').include('fromUser'))];
	if (config.get('platformIncludeForumInHomeFeed') !== false && config.get('androidIncludeForumInHomeFeed') !== false)
		sets.push(page(new Parse.Query('Thread').containedIn('creator', owners).notEqualTo('state', 'deleted')
			.include(['creator', 'forum'])));
	let objects = (await Promise.all(sets)).flat().sort((a, b) => a.createdAt - b.createdAt);
	objects = (params.after ? objects.slice(0, limit) : objects.slice(-limit)).reverse().filter(o => !hidden(o, user));
	const media = objects.filter(o => o.className === 'Media');
	const liked = new Set((await new Parse.Query('Activity').equalTo('type', 'like').equalTo('user', user)
		.containedIn('media', media).limit(1000).find(master)).map(like => like.get('media').id));
	const metadata = {};
	for (const m of media) metadata[m.id] = { likedByCurrentUser: liked.has(m.id) };
	return { objects, metadata };
});

Parse.Cloud.define('likeMedia', async ({ user, params }) => {
	signedIn({ user });
	const media = await new Parse.Query('Media').get(params.mediaId, master);
	const owner = media.get('fromUser');
	const like = await new Parse.Query('Activity').equalTo('type', 'like').equalTo('user', user).equalTo('media', media)
		.first(master);
	const notice = new Parse.Query('Notifications').equalTo('type', 'like').equalTo('fromUser', user).equalTo('media', media);
	if (params.unlike) {
		if (!like) return { totalLikes: media.get('totalLikes') || 0 };
		await like.destroy(master);
		await Parse.Object.destroyAll(await notice.find(master), master);
		media.increment('totalLikes', -1);
	} else {
		if (like) return { totalLikes: media.get('totalLikes') || 0 };
		await new Parse.Object('Activity', { type: 'like', user, person: owner, media }).save(null, master);
		await notify('like', user, owner.id, media);
		media.increment('totalLikes');
	}
	await media.save(null, master);
	return { totalLikes: media.get('totalLikes') };
});

Parse.Cloud.define('getLikersOfMedia', async ({ user, params }) => {
	signedIn({ user });
	const likes = await new Parse.Query('Activity').equalTo('type', 'like')
		.equalTo('media', { __type: 'Pointer', className: 'Media', objectId: params.mediaId })
		.include('user').descending('createdAt').limit(1000).find(master);
	return likes.map(like => like.get('user')).filter(liker => liker);
});

Parse.Cloud.define('getUsersByIds', async ({ params }) => ({
	users: await new Parse.Query(Parse.User).containedIn('objectId', params.userIds || []).limit(1000).find(master),
}));
