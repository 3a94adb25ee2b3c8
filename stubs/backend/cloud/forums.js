// Forum threads and their responses. A reply is a Response {type: "post", state: "approved"} the app saves itself; a
// thread vote is a Response {type: "threadVote", state: "upVote"}; a rating is one Response {type: "rating", state:
// like|dislike|none} per rater and response, for the forum notifications. The thread counters are recounted from them.
const M = {useMasterKey: true};
const {signedIn} = require('./accounts');

const responsesOf = (thread, type) => new Parse.Query('Response').equalTo('thread', thread).equalTo('type', type);

// totalPosts (approved replies), lastPostAt (the newest reply, else the thread itself), totalVotes, popularity (both)
async function recount(thread) {
	await thread.fetch(M);
	const posts = responsesOf(thread, 'post').equalTo('state', 'approved');
	const totalPosts = await posts.count(M);
	const last = await posts.descending('createdAt').first(M);
	const totalVotes = await responsesOf(thread, 'threadVote').equalTo('state', 'upVote').count(M);
	thread.set({totalPosts, totalVotes, popularity: totalPosts + totalVotes, lastPostAt: last ? last.createdAt : thread.createdAt});
	await thread.save(null, M);
}

// A new thread is open, is its own latest post and has no popularity yet.
Parse.Cloud.beforeSave('Thread', request => {
	if (!request.original) {
		if (!request.object.get('state'))
			request.object.set('state', 'approved');
		request.object.set({lastPostAt: new Date(), popularity: 0});
	}
});

Parse.Cloud.afterSave('Response', async request => {
	if (!request.object.existed() && request.object.get('type') === 'post' && request.object.get('thread'))
		await recount(request.object.get('thread'));
});

// {id, type: "Response", rating: like|dislike|none} -> {response} with the rater's id in thumbsUps, thumbsDowns or neither
Parse.Cloud.define('rate', async request => {
	const user = signedIn(request);
	const rating = request.params.rating;
	const response = await new Parse.Query('Response').include('thread').get(request.params.id, M);
	const ups = (response.get('thumbsUps') || []).filter(id => id !== user.id);
	const downs = (response.get('thumbsDowns') || []).filter(id => id !== user.id);
	if (rating === 'like')
		ups.push(user.id);
	else if (rating === 'dislike')
		downs.push(user.id);
	response.set({thumbsUps: ups, thumbsDowns: downs, totalThumbsUps: ups.length});
	await response.save(null, M);
	const creator = response.get('creator');
	if (creator && creator.id !== user.id) {
		const row = await new Parse.Query('Response').equalTo('type', 'rating').equalTo('creator', user).equalTo('parentResponse', response).first(M)
			|| new Parse.Object('Response', {type: 'rating', creator: user, parentResponse: response, parentResponseCreator: creator,
				thread: response.get('thread'), threadCreator: response.get('thread').get('creator'), data: {caption: response.get('text')}});
		row.set('state', rating);
		await row.save(null, M);
	}
	return {response};
});

// {type: create|delete, thread: id, threadCreator: id}: adds or removes the user's vote for the thread
Parse.Cloud.define('favoriteThread', async request => {
	const user = signedIn(request);
	const thread = await new Parse.Query('Thread').get(request.params.thread, M);
	const votes = await responsesOf(thread, 'threadVote').equalTo('creator', user).find(M);
	if (request.params.type === 'create') {
		if (!votes.length)
			await new Parse.Object('Response', {type: 'threadVote', state: 'upVote', creator: user, thread, threadCreator: thread.get('creator')}).save(null, M);
	} else {
		await Parse.Object.destroyAll(votes, M);
	}
	await recount(thread);
	return true;
});

// {id, type: Thread|Response}: the creator marks the thread or response deleted
Parse.Cloud.define('delete', async request => {
	const user = signedIn(request);
	const object = await new Parse.Query(request.params.type).get(request.params.id, M);
	if (!object.get('creator') || object.get('creator').id !== user.id)
		throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not yours');
	object.set('state', 'deleted');
	await object.save(null, M);
	if (object.get('thread'))
		await recount(object.get('thread'));
	return true;
});
