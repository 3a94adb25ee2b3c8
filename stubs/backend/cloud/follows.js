// The follow graph and blocks. A follow is the follower's _User.tracking relation (the client reads it); a request to a
// private user is a Follow row {fromUser, toUser, pending: true} until answered. totalFollowers/totalFollowing are
// recounted from the relation on every change. _User.blockers lists the users who block that user.
const M = {useMasterKey: true};
const {notify} = require('./notifications');
const {signedIn, followersOf, recount} = require('./accounts');

const pendingFrom = user => new Parse.Query('Follow').equalTo('fromUser', user).equalTo('pending', true);

// {followedUser: id, unfollow}: follows (a request for a private user) or unfollows / withdraws the request
Parse.Cloud.define('followUser', async request => {
	const user = signedIn(request);
	const target = await new Parse.Query(Parse.User).get(request.params.followedUser, M);
	const requests = await pendingFrom(user).equalTo('toUser', target).find(M);
	const notes = new Parse.Query('Notifications').equalTo('fromUser', user).equalTo('toUser', target).containedIn('type', ['follow', 'request']);
	if (request.params.unfollow) {
		user.relation('tracking').remove(target);
		await Parse.Object.destroyAll(requests.concat(await notes.find(M)), M);
	} else if (target.get('private')) {
		if (requests.length || await user.relation('tracking').query().equalTo('objectId', target.id).first(M))
			return true;
		await new Parse.Object('Follow', {fromUser: user, toUser: target, pending: true}).save(null, M);
		await notify('request', user, target.id);
		return true;
	} else {
		user.relation('tracking').add(target);
		if (!await notes.first(M))
			await notify('follow', user, target.id);
	}
	await recount(user, target);
	return true;
});

// {userId (null: the caller), onlyIds, exclude?}: ids {following, pendingFollowing} or users {following}
Parse.Cloud.define('getUserFollowing', async request => {
	const p = request.params;
	const user = p.userId ? Parse.User.createWithoutData(p.userId) : signedIn(request);
	const query = user.relation('tracking').query();
	if (p.onlyIds) {
		const pending = await pendingFrom(user).limit(1000).find(M);
		return {following: (await query.limit(1000).find(M)).map(u => u.id), pendingFollowing: pending.map(f => f.get('toUser').id)};
	}
	// a page of 100; TrackersStream.more asks for the next one with the ids it holds
	return {following: await query.notContainedIn('objectId', p.exclude || []).ascending('username').find(M)};
});

// {userId} -> {followers}
Parse.Cloud.define('getUserFollowers', async request => {
	return {followers: await followersOf(Parse.User.createWithoutData(request.params.userId)).ascending('username').limit(1000).find(M)};
});

// {userId, limit, beforeDate?} -> {results: the media the user is tagged in, newest first}
Parse.Cloud.define('getMediaUserTaggedIn', async request => {
	const p = request.params;
	const query = new Parse.Query('Media').containsAll('taggedUsers', [p.userId]).include('fromUser').descending('createdAt').limit(p.limit || 15);
	if (p.beforeDate)
		query.lessThan('createdAt', p.beforeDate);
	return {results: await query.find(M)};
});

// {id}: the caller blocks / unblocks that user
async function setBlock(request, block) {
	const user = signedIn(request);
	const target = await new Parse.Query(Parse.User).get(request.params.id, M);
	if (block)
		target.addUnique('blockers', user);
	else
		target.remove('blockers', user);
	await target.save(null, M);
	return true;
}
Parse.Cloud.define('block', request => setBlock(request, true));
Parse.Cloud.define('unblock', request => setBlock(request, false));
