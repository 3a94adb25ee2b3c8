// A stand-in for the app's Parse backend: the cloud functions the app calls, each computing its answer from the
// database, in the 9.x style: Parse.Cloud.define(name, async request => value), with request.user and
// {useMasterKey: true} in place of the retired Parse.User.current() and Parse.Cloud.useMasterKey().
// Each area of the app keeps its functions in a file of its own beside this one; all of them are loaded here.
const fs = require('fs');
const path = require('path');

for (const file of fs.readdirSync(__dirname).sort())
	if (file.endsWith('.js') && file !== 'main.js')
		require(path.join(__dirname, file));
