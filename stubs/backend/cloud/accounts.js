// Accounts: the signed-in caller, what a user hid, and the follow and post counters, for all the cloud files.
// Follows are the follower's _User `tracking` relation (see follows.js).
const M = { useMasterKey: true };

// The caller, who must be signed in
function signedIn(request) {
	if (!request.user)
		throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in');
	return request.user;
}

// Whether the user reported the object, or it is flagged for everyone ('*')
const hidden = (object, user) => user && (object.get('flag') || []).some(f => f === '*' || f === user.id);

const followersOf = user => new Parse.Query(Parse.User).equalTo('tracking', user);

// Saves the follower's tracking relation, sets its totalFollowing and the followed user's totalFollowers from the
// follow graph, and saves both with `others`
async function recount(follower, followed, others = []) {
	await follower.save(null, M);
	follower.set('totalFollowing', await follower.relation('tracking').query().count(M));
	followed.set('totalFollowers', await followersOf(followed).count(M));
	await Parse.Object.saveAll([follower, followed, ...others], M);
}
// Sets the user's totalMedia from the number of their posts
async function countMedia(user) {
	user.set('totalMedia', await new Parse.Query('Media').equalTo('fromUser', user).count(M));
	await user.save(null, M);
}
module.exports = { signedIn, hidden, followersOf, recount, countMedia };

Parse.Cloud.afterDelete('Media', request => countMedia(request.object.get('fromUser')));

// {}: sets the caller's totalFollowing / totalFollowers from the follow graph
Parse.Cloud.define('setupInitialFollowAndFollowing', async request => {
	const user = signedIn(request);
	await recount(user, user);
	return true;
});
