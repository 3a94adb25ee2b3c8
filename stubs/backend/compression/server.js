// A stand-in for the app's video compression service (services/VideoCompressionUtils talks to it).
// Node built-ins only; re-encodes with ffmpeg (Debian package ffmpeg) to H.264/AAC, at most 640 px
// wide, CRF 28 capped at 1 Mbit/s. Listens on 127.0.0.1:1338 (COMPRESSION_PORT overrides); jobs live
// in a temporary folder that is removed on exit.
// Protocol (JSON answers):
//   GET  /                  -> 200 {"service":"video-compression","jobs":n}   (up check)
//   POST /jobs              body: the video bytes -> 201 {"id":"<job id>"}; compression starts at once
//   GET  /jobs/<id>         -> 200 {"state":"compressing"|"done"|"failed","progress":0..100}
//   GET  /jobs/<id>/result  -> 200 the compressed MP4 bytes (Content-Length set); 409 while not done
//   unknown job -> 404, other paths -> 404, other methods -> 405.
// Progress is ffmpeg's -progress out_time against the input duration that ffmpeg reports.
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { spawn } = require('child_process');

const PORT = Number(process.env.COMPRESSION_PORT || 1338);
const DIR = fs.mkdtempSync(path.join(os.tmpdir(), 'compression-'));
const jobs = new Map();

function send(res, code, body) {
	const text = JSON.stringify(body);
	res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text) });
	res.end(text);
}

function compress(job) {
	const ffmpeg = spawn('ffmpeg', ['-nostdin', '-hide_banner', '-y', '-i', job.input,
		'-vf', "scale='trunc(min(640,iw)/2)*2':-2", '-c:v', 'libx264', '-preset', 'veryfast', '-crf', '28',
		'-maxrate', '1M', '-bufsize', '2M', '-pix_fmt', 'yuv420p', '-c:a', 'aac', '-b:a', '96k',
		'-movflags', '+faststart', '-progress', 'pipe:1', '-nostats', job.output]);
	let duration = 0;
	let err = '';
	ffmpeg.stderr.on('data', (chunk) => {
		err = (err + chunk).slice(-4000);
		const m = /Duration: (\d+):(\d+):(\d+(?:\.\d+)?)/.exec(err);
		if (m && !duration) duration = (+m[1]) * 3600 + (+m[2]) * 60 + (+m[3]);
	});
	ffmpeg.stdout.on('data', (chunk) => {
		for (const line of String(chunk).split('\n')) {
			const m = /^out_time_us=(\d+)/.exec(line);
			if (m && duration > 0) job.progress = Math.max(job.progress, Math.min(99, Math.floor(m[1] / 1e4 / duration)));
		}
	});
	ffmpeg.on('error', (e) => { job.state = 'failed'; console.error('job ' + job.id + ': ' + e.message); });
	ffmpeg.on('close', (code) => {
		fs.rm(job.input, { force: true }, () => {});
		if (code === 0) {
			job.state = 'done';
			job.progress = 100;
		} else {
			job.state = 'failed';
			console.error('job ' + job.id + ' failed (ffmpeg exit ' + code + '): ' + err.trim().split('\n').pop());
		}
		console.log('job ' + job.id + ' ' + job.state);
	});
}

const server = http.createServer((req, res) => {
	const parts = req.url.split('?')[0].split('/').filter(Boolean);
	if (parts.length === 0 && req.method === 'GET') return send(res, 200, { service: 'video-compression', jobs: jobs.size });
	if (parts[0] !== 'jobs' || parts.length > 3 || (parts.length === 3 && parts[2] !== 'result')) return send(res, 404, { error: 'not found' });
	if (parts.length === 1) {
		if (req.method !== 'POST') return send(res, 405, { error: 'method not allowed' });
		const id = crypto.randomBytes(8).toString('hex');
		const job = { id, state: 'compressing', progress: 0, input: path.join(DIR, id + '.in'), output: path.join(DIR, id + '.mp4') };
		const file = fs.createWriteStream(job.input);
		req.pipe(file);
		req.on('aborted', () => file.destroy());
		file.on('error', (e) => send(res, 500, { error: e.message }));
		file.on('finish', () => {
			if (req.aborted) return fs.rm(job.input, { force: true }, () => {});
			jobs.set(id, job);
			console.log('job ' + id + ' received ' + file.bytesWritten + ' bytes');
			compress(job);
			send(res, 201, { id });
		});
		return;
	}
	const job = jobs.get(parts[1]);
	if (!job) return send(res, 404, { error: 'unknown job' });
	if (req.method !== 'GET') return send(res, 405, { error: 'method not allowed' });
	if (parts.length === 2) return send(res, 200, { state: job.state, progress: job.progress });
	if (job.state !== 'done') return send(res, 409, { error: 'job is ' + job.state });
	res.writeHead(200, { 'Content-Type': 'video/mp4', 'Content-Length': fs.statSync(job.output).size });
	fs.createReadStream(job.output).pipe(res);
});

function shutdown() {
	server.close();
	fs.rmSync(DIR, { recursive: true, force: true });
	process.exit(0);
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);

server.listen(PORT, '127.0.0.1', () => console.log('compression service ready on http://127.0.0.1:' + PORT + '/'));
