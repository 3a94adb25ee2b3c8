// Accounts: a new account's follow counters, and the legacy sign-in's username for an email.
// Follows are the follower's _User `tracking` relation (see follows.js).
const M = { useMasterKey: true };

// {}: sets the caller's totalFollowing / totalFollowers from the follow graph
Parse.Cloud.define('setupInitialFollowAndFollowing', async ({ user }) => {
	if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in');
	user.set('totalFollowing', await user.relation('tracking').query().count(M));
	user.set('totalFollowers', await new Parse.Query(Parse.User).equalTo('tracking', user).count(M));
	await user.save(null, M);
	return true;
});

// {email} -> the username of the account with that email
Parse.Cloud.define('queryUsername', async ({ params }) => {
	const user = await new Parse.Query(Parse.User).equalTo('email', params.email).first(M);
	if (!user) throw new Parse.Error(Parse.Error.EMAIL_NOT_FOUND, 'No user found with email ' + params.email);
	return user.get('username');
});
