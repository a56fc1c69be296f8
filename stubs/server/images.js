// Stand-in for the app's backend: image upload. POST /api/images/upload takes the multipart part
// "file" (no login needed), keeps the bytes in memory, stores an image record and answers it:
// {id,name,format,width,height,sUrl,mUrl,lUrl,xlUrl}; the four URLs serve the same bytes at /files/.
const crypto = require('crypto');
const multer = require('multer');

// Width and height from a PNG or JPEG header; 0 for anything else.
function size(buf) {
  if (buf.length > 24 && buf.toString('latin1', 1, 4) === 'PNG') {
    return {format: 'png', width: buf.readUInt32BE(16), height: buf.readUInt32BE(20)};
  }
  if (buf[0] === 0xff && buf[1] === 0xd8) {
    for (let i = 2; i + 9 < buf.length; i += 2 + buf.readUInt16BE(i + 2)) {
      const marker = buf[i + 1];
      if (marker >= 0xc0 && marker <= 0xcf && ![0xc4, 0xc8, 0xcc].includes(marker)) {
        return {format: 'jpg', width: buf.readUInt16BE(i + 7), height: buf.readUInt16BE(i + 5)};
      }
    }
    return {format: 'jpg', width: 0, height: 0};
  }
  return {format: '', width: 0, height: 0};
}

module.exports = function images(app, baseUrl) {
  const files = new Map();
  const upload = multer({storage: multer.memoryStorage()});

  app.post('/api/images/upload', upload.single('file'), (req, res, next) => {
    if (!req.file) return res.status(400).json({error: {statusCode: 400, message: 'No "file" part'}});
    const {format, width, height} = size(req.file.buffer);
    const name = `${crypto.randomUUID()}${format ? '.' + format : ''}`;
    const url = `${baseUrl}/files/${name}`;
    files.set(name, req.file);
    app.models.image.create({name, format, width, height, sUrl: url, mUrl: url, lUrl: url, xlUrl: url})
      .then((image) => res.json(image), next);
  });

  app.get('/files/:name', (req, res) => {
    const file = files.get(req.params.name);
    if (!file) return res.sendStatus(404);
    res.type(file.mimetype).send(file.buffer);
  });
};
