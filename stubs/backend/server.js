// A stand-in for the app's Parse backend: parse-server 9 over a private PostgreSQL cluster,
// with the options the Parse Android SDK needs. start.sh runs it; after start it seeds the
// ParseConfig from config-params.json.
const path = require('path');
const fs = require('fs');

const DATA = path.join(__dirname, 'data');
const PORT = Number(process.env.PARSE_PORT || 1337);
const SERVER_URL = 'http://127.0.0.1:' + PORT + '/parse';
const APP_ID = 'YOUR_PARSE_APPLICATION_ID';
const MASTER_KEY = 'testMasterKey';
const MAIL_LOG = path.join(DATA, 'mails.jsonl');

// FSFilesAdapter writes ./files and parse-server makes ./logs in the working directory.
fs.mkdirSync(DATA, { recursive: true });
process.chdir(DATA);

const { ParseServer, FileSystemAdapter } = require('parse-server');

// Each mail is logged and appended as one JSON line to data/mails.jsonl.
const emailAdapter = {
	sendMail(mail) {
		const line = JSON.stringify({ date: new Date().toISOString(), to: mail.to, subject: mail.subject, text: mail.text });
		console.log('mail: ' + line);
		fs.appendFileSync(MAIL_LOG, line + '\n');
	},
};

// Facebook and Twitter are out of reach: any authData with an id is taken as that account.
// parse-server's Twitter adapter also demands an OAuth2 code in beforeFind, which the old SDK never sends.
const acceptAnyId = {
	validateAuthData: async authData => {
		if (!authData || !authData.id) {
			throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'authData has no id.');
		}
	},
	validateAppId: async () => {},
	validateOptions: () => {},
};
Object.getPrototypeOf(require('parse-server/lib/Adapters/Auth/twitter').default).beforeFind = async () => {};

// The share image the seeded config points at.
const SHARE_PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==', 'base64');
function shareImage(req, res, next) {
	if (req.method === 'GET' && req.path === '/share.png') return res.type('png').send(SHARE_PNG);
	next();
}

const options = {
	appId: APP_ID,
	clientKey: 'YOUR_PARSE_CLIENT_KEY',
	masterKey: MASTER_KEY,
	restAPIKey: 'testRestKey',
	appName: 'Parse stand-in',
	databaseURI: 'postgres://postgres@127.0.0.1:' + (process.env.PGPORT || 5433) + '/parse',
	filesAdapter: new FileSystemAdapter({ filesSubDirectory: 'store' }),
	emailAdapter,
	// The app asks for a verified email before linking accounts: a new or changed email gets a verification mail.
	verifyUserEmails: true,
	host: '127.0.0.1',
	port: PORT,
	mountPath: '/parse',
	serverURL: SERVER_URL,
	publicServerURL: SERVER_URL,
	cloud: path.join(__dirname, 'cloud', 'main.js'),
	middleware: shareImage,
	auth: { facebook: acceptAnyId, twitter: acceptAnyId },
	allowClientClassCreation: true,
	enforcePrivateUsers: false,
	enableAnonymousUsers: true,
	enableSanitizedErrorResponse: false,
	// As the app's own backend: a user's email is readable (the app looks up a username's email for a password reset
	// and asks whether an email is taken), and a reset for an unknown email is refused.
	protectedFields: { _User: { '*': [] } },
	protectedFieldsOwnerExempt: false,
	passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
	maxUploadSize: '200mb',
	logsFolder: null,
	// Current defaults, pinned: they are announced to change.
	fileUpload: {
		enableForPublic: true,
		enableForAnonymousUser: true,
		enableForAuthenticatedUser: true,
		allowedFileUrlDomains: ['*'],
	},
	requestComplexity: {
		includeDepth: -1, includeCount: -1, subqueryDepth: -1, queryDepth: -1,
		graphQLDepth: -1, graphQLFields: -1, batchRequestLimit: -1,
	},
	pages: { encodePageParamHeaders: false },
	readOnlyMasterKeyIps: ['0.0.0.0/0', '::0'],
	allowAggregationForReadOnlyMasterKey: true,
	protectedFieldsTriggerExempt: false,
	protectedFieldsSaveResponseExempt: true,
	installation: { duplicateDeviceTokenActionEnforceAuth: false },
};

async function seedConfig() {
	const params = JSON.parse(fs.readFileSync(path.join(__dirname, 'config-params.json'), 'utf8'));
	const res = await fetch(SERVER_URL + '/config', {
		method: 'PUT',
		headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': 'application/json' },
		body: JSON.stringify({ params }),
	});
	if (!res.ok) throw new Error('config seed failed: HTTP ' + res.status + ' ' + (await res.text()));
	console.log('config seeded: ' + Object.keys(params).length + ' keys');
}

// parse-server ends the process on any uncaught error. A rejection that nothing awaits (its verification mail looks up
// a user again by the sign-up name, which fails once the user is renamed) is logged, and the server goes on serving.
process.on('unhandledRejection', reason => console.error('unhandled rejection:', reason));

ParseServer.startApp(options)
	.then(seedConfig)
	.then(() => console.log('parse-server ready on ' + SERVER_URL))
	.catch(e => {
		console.error(e);
		process.exit(1);
	});
