// Explore, search, hashtags and liked posts. The media a user may see are those of public users, their own and those of
// the users they follow (as the app's HashTagStream asks for them), less what they reported. Hashtags are the #words of
// media captions (the app's pattern). A like is an `Activity` row {type: 'like', user, media} (feed.js).
const M = {useMasterKey: true};
const PAGE = 30;
const {signedIn, hidden} = require('./accounts');

// Queries run as the caller, so other users' protected fields (email) stay hidden
const as = request => request.user ? {sessionToken: request.user.getSessionToken()} : {};

// The newest media the user may see
async function recent(request, limit) {
	const user = request.user;
	const media = () => new Parse.Query('Media');
	const queries = [media().doesNotMatchQuery('fromUser', new Parse.Query(Parse.User).equalTo('private', true))];
	if (user)
		queries.push(media().equalTo('fromUser', user), media().matchesQuery('fromUser', user.relation('tracking').query()));
	const found = await Parse.Query.or(...queries).containedIn('type', ['image', 'video']).exists('thumbnail')
		.include('fromUser').descending('createdAt').limit(limit).find(as(request));
	return found.filter(m => !hidden(m, user));
}

// Map of hashtag -> its media (newest first), in the order of each hashtag's newest use
async function hashtagged(request) {
	const tags = new Map();
	for (const m of await recent(request, 1000))
		for (const tag of new Set((m.get('caption') || '').match(/#\w+/g)))
			tags.set(tag, (tags.get(tag) || []).concat(m));
	return tags;
}

// A page of a list: the items after `skip`; `exclude` (the items already shown) replaces skip when given
function page(list, params, size) {
	const exclude = params.exclude || [];
	const skip = exclude.length ? 0 : params.skip || 0;
	return list.filter(x => !exclude.includes(x)).slice(skip, skip + (params.limit || size));
}

// {skip?} -> media ranked by likes and comments for their age, (likes + comments) / (hours + 2)^1.5
Parse.Cloud.define('trending', async request => {
	const now = Date.now();
	const score = m => ((m.get('totalLikes') || 0) + (m.get('totalComments') || 0)) / Math.pow((now - m.createdAt) / 3600000 + 2, 1.5);
	const media = await recent(request, 1000);
	return page(media.sort((a, b) => score(b) - score(a)), request.params, PAGE);
});

// {skip?, limit?} -> the newest media
Parse.Cloud.define('latest', async request => page(await recent(request, 1000), request.params, PAGE));

// {} -> the threads with the latest posts, with their forum
Parse.Cloud.define('exploreForum', async request => {
	const threads = await new Parse.Query('Thread').containedIn('state', ['approved', 'closed']).exists('forum')
		.include(['forum', 'creator']).descending('lastPostAt').limit(PAGE).find(as(request));
	return threads.filter(t => !hidden(t, request.user));
});

// {exclude?, skip?, limit?} -> {users, media: {userId: [up to 3 Media]}}: users not yet followed, latest posters first
Parse.Cloud.define('exploreUsers', async request => {
	const user = request.user;
	const skipped = user ? (await user.relation('tracking').query().limit(1000).find(M)).map(u => u.id).concat(user.id) : [];
	const posts = new Map();
	for (const m of await recent(request, 1000)) {
		const owner = m.get('fromUser');
		if (owner && !skipped.includes(owner.id))
			posts.set(owner.id, (posts.get(owner.id) || []).concat(m));
	}
	const ids = page([...posts.keys()], request.params, 10);
	const media = {};
	for (const id of ids)
		media[id] = posts.get(id).slice(0, 3);
	return {users: ids.map(id => media[id][0].get('fromUser')), media};
});

// {exclude?, skip?} -> [{hashtag: [up to 3 Media]}], the latest used first
Parse.Cloud.define('exploreHashtags', async request => {
	const tags = await hashtagged(request);
	return page([...tags.keys()], request.params, 10).map(tag => ({[tag]: tags.get(tag).slice(0, 3)}));
});

// {username} -> {results}: registered users whose username holds the text (a leading @ dropped): exact, prefix, others
Parse.Cloud.define('searchUsers', async request => {
	const text = (request.params.username || '').replace(/^@/, '').toLowerCase();
	if (!text)
		return {results: []};
	const users = await new Parse.Query(Parse.User).equalTo('registered', true).contains('username', text).limit(100).find(as(request));
	const rank = u => u.get('username') === text ? 0 : u.get('username').startsWith(text) ? 1 : 2;
	return {results: users.sort((a, b) => rank(a) - rank(b) || a.get('username').localeCompare(b.get('username')))};
});

// {hashtag: "#text"} -> {results: [Hashtag objects {hashtag}]}: the hashtags that start with the text
Parse.Cloud.define('searchHashtags', async request => {
	const text = (request.params.hashtag || '').toLowerCase();
	const tags = [...(await hashtagged(request)).keys()].filter(tag => tag.toLowerCase().startsWith(text));
	return {results: tags.slice(0, 100).map(hashtag => Parse.Object.fromJSON({className: 'Hashtag', objectId: hashtag.substring(1), hashtag}))};
});

// {beforeDate?} -> the media the user likes, newest first, those created before beforeDate
Parse.Cloud.define('getUsersLikedContent', async request => {
	const user = signedIn(request);
	const likes = await new Parse.Query('Activity').equalTo('type', 'like').equalTo('user', user).limit(1000).find(M);
	const query = new Parse.Query('Media').containedIn('objectId', likes.map(like => like.get('media').id))
		.include('fromUser').descending('createdAt').limit(PAGE);
	if (request.params.beforeDate)
		query.lessThan('createdAt', request.params.beforeDate);
	return query.find(as(request));
});
