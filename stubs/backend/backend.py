#!/usr/bin/env python3
# Stand-in for the app's HTTP backend at messenger.example: stores and serves uploaded
# images, voice messages and room avatars (checked against the room's password in ejabberd), and answers
# rest.php (password reset by the vCard e-mail in ejabberd's store). Usage: backend.py DATA_DIR CERT KEY
import os, re, sqlite3, ssl, subprocess, sys, threading, urllib.parse
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

DATA = sys.argv[1]
UPLOADS = {'/upload/uploadimage.php': ('fileToUpload', 'upload/upload'),
           '/upload/uploadaudio.php': ('fileToUpload', 'upload/uploadaudio'),
           '/upload/avaterUploadRoom.php': ('file', 'upload/avaterRoom')}
EJABBERD = '/tmp/alvenex-ejabberd'  # server/ejabberd.sh's run folder


def parts(body, ctype):
    boundary = re.search(r'boundary=(.+)', ctype).group(1).strip('"').encode()
    for chunk in body.split(b'--' + boundary)[1:]:
        head, _, data = chunk.partition(b'\r\n\r\n')
        name = re.search(rb'name="([^"]*)"', head)
        filename = re.search(rb'filename="([^"]*)"', head)
        if name:
            yield name.group(1).decode(), filename and os.path.basename(filename.group(1).decode()), data[:-2]


def room_password(filename):
    """The password of the room whose JID names the avatar file (room_conference.host.jpg); None without that room."""
    m = re.match(r'(.*)_(conference\..*)\.jpg$', filename)
    out = m and subprocess.run(['ejabberdctl', '-c', EJABBERD + '/ejabberdctl.cfg', 'get_room_options',
                                m.group(1), m.group(2)], capture_output=True, text=True).stdout
    return dict(line.split('\t', 1) for line in (out or '').splitlines() if '\t' in line).get('password')


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, data, ctype='text/plain'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = os.path.normpath(urllib.parse.unquote(self.path.split('?')[0])).lstrip('/')
        full = os.path.join(DATA, path)
        if path.startswith('upload/') and os.path.isfile(full):
            with open(full, 'rb') as f:
                return self.reply(200, f.read(), 'application/octet-stream')
        self.reply(404, b'not found')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        path = self.path.split('?')[0]
        if path == '/rest.php':
            email = urllib.parse.parse_qs(body.decode()).get('email', [''])[0]
            if '@' not in email:
                return self.reply(200, b'error: invalid e-mail address')
            db = sqlite3.connect('file:' + EJABBERD + '/ejabberd.db?mode=ro', uri=True)
            row = db.execute('SELECT username FROM vcard_search WHERE lemail = ?', (email.lower(),)).fetchone()
            db.close()
            if not row:
                return self.reply(200, ('No account has the address ' + email).encode())
            with open(os.path.join(DATA, 'password-resets'), 'a') as f:
                f.write(row[0] + ' ' + email + '\n')
            return self.reply(200, ('A new password for %s will be sent to %s' % (row[0], email)).encode())
        if path not in UPLOADS:
            return self.reply(404, b'error: not found')
        field, folder = UPLOADS[path]
        for name, filename, data in parts(body, self.headers.get('Content-Type', '')):
            if name == field and filename:
                if path == '/upload/avaterUploadRoom.php' and room_password(filename) != self.headers.get('Connection'):
                    return self.reply(200, b'error: wrong room password')
                os.makedirs(os.path.join(DATA, folder), exist_ok=True)
                with open(os.path.join(DATA, folder, filename), 'wb') as f:
                    f.write(data)
                return self.reply(200, filename.encode())
        self.reply(400, b'error: no file')


def serve(port, cert=None, key=None):
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    if cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


threading.Thread(target=serve, args=(443, sys.argv[2], sys.argv[3]), daemon=True).start()
serve(80)
