// Stand-in for the app's backend: writes the seed's category icons, plain solid 64x64 PNGs, into
// icons/. Run once (`node make-icons.js`); the PNGs are committed.
const fs = require('fs');
const zlib = require('zlib');

const colors = ['1e88e5', 'fdd835', 'e53935', '8d6e63', '546e7a', '43a047', '00acc1', 'fb8c00',
  '8e24aa', '6d4c41'];

function chunk(type, data) {
  const body = Buffer.concat([Buffer.from(type, 'latin1'), data]);
  const head = Buffer.alloc(4);
  head.writeUInt32BE(data.length);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(zlib.crc32(body));
  return Buffer.concat([head, body, crc]);
}

function png(hex, size = 64) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr.set([8, 2, 0, 0, 0], 8);
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(hex.repeat(size), 'hex')]);
  const pixels = zlib.deflateSync(Buffer.concat(Array(size).fill(row)));
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', pixels), chunk('IEND', Buffer.alloc(0))]);
}

fs.mkdirSync(`${__dirname}/icons`, {recursive: true});
colors.forEach((hex, i) => fs.writeFileSync(`${__dirname}/icons/cat${i + 1}.png`, png(hex)));
