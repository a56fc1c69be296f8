// Stand-in for the app's backend: a LoopBack 3 REST API under /api and a socket.io chat on the same
// port, backed by the memory connector, which starts empty except for seed.json.
// Start: `npm start` (listens on 127.0.0.1, port from PORT, default 3000).
const http = require('http');
const path = require('path');
const loopback = require('loopback');
const definitions = require('./models');
const hooks = require('./hooks');
const methods = require('./methods');
const images = require('./images');
const chat = require('./chat');
const seed = require('./seed.json');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT) || 3000;
const baseUrl = `http://${HOST}:${PORT}`;

const app = loopback();
app.dataSource('db', {connector: 'memory'});

// Tokens of both user models live in one AccessToken model, told apart by principalType.
app.model(loopback.AccessToken, {dataSource: 'db', public: false, relations: {user: {
  type: 'belongsTo', model: null, idName: 'id',
  polymorphic: {idType: 'string', foreignKey: 'userId', discriminator: 'principalType'},
}}});
for (const [name, plural, properties, relations, extra = {}] of definitions) {
  const {base = 'PersistedModel', ...settings} = extra;
  const Model = app.registry.createModel({
    name, plural, base, properties, relations, ...settings,
    forceId: false, replaceOnPUT: false, strict: 'filter',
  });
  app.model(Model, {dataSource: base === 'Model' ? null : 'db'});
  // A PUT answers the record as stored, with its default includes read afresh.
  Model.afterRemote('prototype.patchAttributes', (ctx, unused, next) => {
    Model.findById(ctx.result.id).then((fresh) => {
      ctx.result = fresh;
      next();
    }, next);
  });
}
const models = definitions.map(([name]) => app.models[name]);

// The client writes {"ne": x} where LoopBack expects {"neq": x}.
const renameNe = (where) => {
  if (Array.isArray(where)) return where.forEach(renameNe);
  if (!where || typeof where !== 'object') return;
  if ('ne' in where) {
    where.neq = where.ne;
    delete where.ne;
  }
  Object.values(where).forEach(renameNe);
};
// On save the client also sends back embedded related objects (picture, validity, ...) and its
// cached copies of server-kept counters; only the foreign keys and its own fields are kept.
app.remotes().before('**', (ctx, next) => {
  const {filter, where, data} = ctx.args || {};
  renameNe(filter && filter.where);
  renameNe(where);
  const Model = app.models[ctx.method.sharedClass.name];
  if (data && typeof data === 'object' && Model) {
    const dropped = [...Object.keys(Model.relations), ...(Model.settings.owned || [])];
    dropped.forEach((name) => delete data[name]);
  }
  next();
});

methods(app, hooks(app, models));

app.use(loopback.token({model: app.models.AccessToken}));
app.use('/icons', loopback.static(path.join(__dirname, 'icons')));
images(app, baseUrl);
app.use('/api', loopback.rest());

async function loadSeed() {
  for (const [name, records] of Object.entries(seed)) {
    if (name === 'image') {
      records.forEach((image) => {
        const url = `${baseUrl}/icons/${image.name}`;
        Object.assign(image, {sUrl: url, mUrl: url, lUrl: url, xlUrl: url});
      });
    }
    if (app.models[name]) await app.models[name].create(records);
  }
}

const server = http.createServer(app);
chat(server, app);
loadSeed().then(() => server.listen(PORT, HOST, () => console.log(`Listening on ${baseUrl}`)));
