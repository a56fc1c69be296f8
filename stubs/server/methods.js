// Stand-in for the app's backend: the custom remote methods the app calls, each answered from the
// stored data. Paths and bodies (under /api):
//   POST /users/loginSocial        {"params":{"type":"facebook","token":t}}
//                                  -> {id,ttl,created,userId,principalType,user}
//   POST /categories/search        {keyword,categoryId} -> [category + icon, images]
//   POST /subcategories/search     {keyword,categoryId} -> [subcategory + category]
//   POST /professionals/search     {request} -> [professional + categories, subcategories, cover,
//                                  picture, distance (km, absent without both geopoints)]
//   POST /professionals/request    {request} -> {requestId, sent, skipped}
//   GET  /professionals/:id/stats  -> {requestsCount, requestsNotifications, budgets, ...} (all integers)
//   POST /notifications/read       {userId,objectId} -> {count}
// users/reset and professionals/reset are LoopBack's own (POST {email}: 204, or 404 if unknown).
// Professional replies of findById, findOne, login and PUT carry `stats` as well.
const crypto = require('crypto');

const fail = (statusCode, message) => Object.assign(new Error(message), {statusCode});
const escape = (text) => text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
const nameLike = (keyword) => keyword ? {name: {regexp: new RegExp(escape(keyword), 'i')}} : {};
const count = (list, test) => list.filter(test).length;

// Great-circle distance in km, one decimal; undefined unless both points are known.
function distance(a, b) {
  if (!a || !b || a.lat == null || b.lat == null) return undefined;
  const rad = (deg) => deg * Math.PI / 180;
  const h = Math.sin(rad(b.lat - a.lat) / 2) ** 2 +
    Math.cos(rad(a.lat)) * Math.cos(rad(b.lat)) * Math.sin(rad(b.lng - a.lng) / 2) ** 2;
  return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 10) / 10;
}

// Nearest first; those without a distance last.
const byDistance = (a, b) => (a.distance == null) - (b.distance == null) || (a.distance || 0) - (b.distance || 0);

function remote(Model, name, accepts, returns, http) {
  Model.remoteMethod(name, {accepts, returns: {arg: 'result', type: returns, root: true}, http});
}

module.exports = function methods(app, {refreshUser, refreshProfessional}) {
  const {user, professional, category, subcategory, request, requestprofessional, budget, room,
    notification} = app.models;
  const post = (path) => ({verb: 'post', path});
  const body = (...names) => names.map((arg) => ({arg, type: 'any', http: {source: 'form'}}));

  // Facebook cannot be asked here, so its token is taken as the identity: one user per token.
  user.loginSocial = async (params) => {
    if (!params || !params.token) throw fail(400, 'params.token is required');
    const key = crypto.createHash('sha1').update(`${params.type}:${params.token}`).digest('hex');
    const email = `${params.type || 'social'}-${key.slice(0, 16)}@example.com`;
    const found = await user.findOne({where: {email}}) || await user.create({
      email, password: crypto.randomBytes(16).toString('hex'), name: 'Usuario de Facebook',
    });
    const token = await found.createAccessToken(user.settings.ttl);
    return {...token.toJSON(), user: found.toJSON()};
  };
  remote(user, 'loginSocial', body('params'), 'object', post('/loginSocial'));

  category.search = (keyword, categoryId) => category.find({
    where: {...nameLike(keyword), ...(categoryId ? {id: categoryId} : {})},
    include: ['icon', 'images'], order: 'order ASC',
  });
  remote(category, 'search', body('keyword', 'categoryId'), ['object'], post('/search'));

  subcategory.search = (keyword, categoryId) => subcategory.find({
    where: {...nameLike(keyword), ...(categoryId ? {categoryId} : {})},
    include: 'category', order: categoryId ? 'order ASC' : 'name ASC',
  });
  remote(subcategory, 'search', body('keyword', 'categoryId'), ['object'], post('/search'));

  // Professionals sharing a category with the request (all of them when it has none), nearest
  // first. The stored request is used when the body names one by id.
  async function matching(given) {
    const stored = given && given.id && await request.findById(given.id);
    const req = stored ? stored.toJSON() : given || {};
    const wanted = req.categoryIds || [];
    const all = await professional.find({include: ['categories', 'subcategories', 'cover']});
    return all.map((p) => ({...p.toJSON(), distance: distance(req.geopoint, p.geopoint)}))
      .filter((p) => !wanted.length || (p.categoryIds || []).some((id) => wanted.includes(id)))
      .sort(byDistance);
  }

  professional.search = (req) => matching(req);
  remote(professional, 'search', body('request'), ['object'], post('/search'));

  // Sends the request to every matching professional that does not have it yet.
  professional.request = async (given) => {
    const req = given && given.id && await request.findById(given.id);
    if (!req) throw fail(404, 'Unknown request');
    const found = await matching(req.toJSON());
    let sent = 0;
    for (const p of found) {
      const link = {requestId: req.id, professionalId: p.id};
      if (await requestprofessional.findOne({where: link})) continue;
      await requestprofessional.create({...link, userId: req.userId});
      sent += 1;
    }
    return {requestId: req.id, sent, skipped: found.length - sent};
  };
  remote(professional, 'request', body('request'), 'object', post('/request'));

  // Dashboard counters. A budget "notification" is a budget whose link has unseen news.
  professional.stats = async (id) => {
    if (!await professional.exists(id)) throw fail(404, 'Unknown professional');
    const [links, budgets, rooms] = await Promise.all([requestprofessional, budget, room]
      .map((Model) => Model.find({where: {professionalId: id}})));
    const news = new Set(links.filter((l) => l.notificationsProfessional > 0).map((l) => l.id));
    const withNews = (status) => count(budgets,
      (b) => (!status || b.status === status) && news.has(b.requestprofessionalId));
    const byStatus = (status) => count(budgets, (b) => b.status === status);
    return {
      requestsCount: links.length, requestsNotifications: news.size,
      budgets: budgets.length, budgetNotifications: withNews(),
      budgetsSended: byStatus('none'), budgetsAccepted: byStatus('accepted'),
      budgetsRejected: byStatus('rejected'),
      notificationsChat: rooms.reduce((total, r) => total + (r.unreadedProfessional || 0), 0),
      budgetNotificationsSended: withNews('none'), budgetNotificationsAccepted: withNews('accepted'),
      budgetNotificationsRejected: withNews('rejected'),
    };
  };
  remote(professional, 'stats', [{arg: 'id', type: 'string', required: true, http: {source: 'path'}}],
    'object', {verb: 'get', path: '/:id/stats'});

  const addStats = (ctx, unused, next) => {
    const json = ctx.result.toJSON ? ctx.result.toJSON() : ctx.result;
    const target = ctx.method.name === 'login' ? json.user : json;
    if (!target) return next();
    professional.stats(target.id).then((stats) => {
      target.stats = stats;
      ctx.result = json;
      next();
    }, next);
  };
  ['findById', 'findOne', 'login', 'prototype.patchAttributes']
    .forEach((name) => professional.afterRemote(name, addStats));

  // Clears the counters shown for objectId (a request, a request-professional link or a room)
  // on the side of userId.
  const quiet = {quiet: true};
  notification.read = async (userId, objectId) => {
    let cleared = 0;
    const clear = async (Model, where, data) => {
      cleared += (await Model.updateAll(where, data, quiet)).count;
    };
    const [req, link, chat] = await Promise.all(
      [request.findById(objectId), requestprofessional.findById(objectId), room.findById(objectId)]);
    if (req && req.userId === userId) {
      await clear(request, {id: req.id}, {notifications: 0});
      await clear(requestprofessional, {requestId: req.id}, {notificationsUser: 0});
    }
    if (link && link.professionalId === userId) {
      await clear(requestprofessional, {id: link.id}, {notificationsProfessional: 0});
    }
    if (link && link.userId === userId) {
      await clear(requestprofessional, {id: link.id}, {notificationsUser: 0});
    }
    if (chat && chat.userId === userId) {
      await clear(room, {id: chat.id}, {unreaded: 0, notifications: 0});
    }
    if (chat && chat.professionalId === userId) {
      await clear(room, {id: chat.id}, {unreadedProfessional: 0, notificationsProfessional: 0});
    }
    await refreshUser(userId);
    await refreshProfessional(userId);
    return {count: cleared};
  };
  remote(notification, 'read', body('userId', 'objectId'), 'object', post('/read'));
};
