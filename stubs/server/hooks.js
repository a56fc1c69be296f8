// Stand-in for the app's backend: operation hooks that keep up to date, from the stored data, the
// timestamps, counters, statuses and denormalised fields the app's screens read.
module.exports = function hooks(app, models) {
  const {user, professional, request, requestprofessional, budget, room, message, rating} = app.models;
  const quiet = {quiet: true};

  // Clears and derived totals pass {quiet: true}, so they do not reorder lists by updatedAt.
  const stamp = (ctx, next) => {
    const now = new Date();
    if (ctx.options.quiet) return next();
    if (ctx.instance) {
      if (ctx.isNewInstance && !ctx.instance.createdAt) ctx.instance.createdAt = now;
      ctx.instance.updatedAt = now;
    } else {
      ctx.data.updatedAt = now;
    }
    next();
  };
  models.filter((Model) => Model.definition.properties.updatedAt)
    .forEach((Model) => Model.observe('before save', stamp));

  const patch = (Model, id, data, options) => id && Model.updateAll({id}, data, options);
  const sum = (list, field) => list.reduce((total, item) => total + (item[field] || 0), 0);

  async function bump(Model, id, ...fields) {
    const inst = id && await Model.findById(id);
    if (!inst) return;
    const data = {};
    fields.forEach((field) => data[field] = (inst[field] || 0) + 1);
    await patch(Model, id, data);
  }

  async function refreshUser(id) {
    const requests = await request.find({where: {userId: id}});
    await patch(user, id, {notifications: sum(requests, 'notifications')}, quiet);
  }

  async function refreshProfessional(id) {
    const links = await requestprofessional.find({where: {professionalId: id}});
    await patch(professional, id, {notifications: sum(links, 'notificationsProfessional')}, quiet);
  }

  const changes = (inst, data) => Object.keys(data)
    .filter((key) => (inst[key] == null ? null : inst[key]) !== data[key])
    .reduce((out, key) => ({...out, [key]: data[key]}), null);

  // Request status/condition/counters and each link's status follow its budgets and rooms.
  async function syncRequest(requestId) {
    const req = requestId && await request.findById(requestId);
    if (!req) return;
    const [links, budgets, rooms] = await Promise.all([requestprofessional, budget, room]
      .map((Model) => Model.find({where: {requestId}})));
    for (const link of links) {
      const b = budgets.find((item) => item.requestprofessionalId === link.id);
      const r = rooms.find((item) => item.requestprofessionalId === link.id);
      const status = b ? (b.status === 'none' ? 'hasbudget' : b.status) : (r ? 'haschat' : 'none');
      const data = changes(link, {status, budgetId: b ? b.id : null, roomId: r ? r.id : null});
      if (data) await patch(requestprofessional, link.id, data);
    }
    const accepted = budgets.find((b) => b.status === 'accepted');
    const allRejected = budgets.length && budgets.every((b) => b.status === 'rejected');
    const data = changes(req, {
      status: accepted ? 'accepted' : allRejected ? 'rejected' : budgets.length ? 'hasbudgets' : 'none',
      condition: accepted ? 'later' : budgets.length ? 'intime' : 'first',
      budgetId: accepted ? accepted.id : null,
      budgets: budgets.length, demands: links.length, chats: rooms.length,
    });
    if (data) await patch(request, req.id, data);
  }

  // A new link is news for its professional.
  requestprofessional.observe('before save', async (ctx) => {
    if (!ctx.isNewInstance) return;
    ctx.instance.notificationsProfessional = 1;
    if (!ctx.instance.userId) {
      const req = await request.findById(ctx.instance.requestId);
      if (req) ctx.instance.userId = req.userId;
    }
  });
  requestprofessional.observe('after save', async (ctx) => {
    if (!ctx.isNewInstance) return;
    await syncRequest(ctx.instance.requestId);
    await refreshProfessional(ctx.instance.professionalId);
  });

  // A budget sent or edited is news for the user; an accept or reject is news for the professional.
  budget.observe('before save', async (ctx) => {
    if (ctx.currentInstance) ctx.hookState.status = ctx.currentInstance.status;
  });
  budget.observe('after save', async (ctx) => {
    const b = ctx.instance;
    if (!b) return;
    if (!ctx.isNewInstance && ctx.hookState.status !== b.status) {
      await bump(requestprofessional, b.requestprofessionalId, 'notificationsProfessional');
      await refreshProfessional(b.professionalId);
    } else {
      await bump(requestprofessional, b.requestprofessionalId, 'notificationsUser');
      await bump(request, b.requestId, 'notifications');
      await refreshUser(b.userId);
    }
    await syncRequest(b.requestId);
  });

  room.observe('after save', async (ctx) => {
    if (ctx.isNewInstance) await syncRequest(ctx.instance.requestId);
  });

  // A new message becomes the room's last one; unless already read, it counts as unread news
  // for the other side.
  message.observe('after save', async (ctx) => {
    const m = ctx.instance;
    const r = ctx.isNewInstance && await room.findById(m.roomId);
    if (!r) return;
    const fromProfessional = m.ownerId === r.professionalId;
    const data = {messageId: m.id};
    if (!m.readed && fromProfessional) {
      Object.assign(data, {unreaded: r.unreaded + 1, notifications: r.notifications + 1});
    } else if (!m.readed) {
      Object.assign(data, {unreadedProfessional: r.unreadedProfessional + 1,
        notificationsProfessional: r.notificationsProfessional + 1});
    }
    await patch(room, r.id, data);
    if (m.readed) return;
    if (fromProfessional) {
      await bump(requestprofessional, r.requestprofessionalId, 'notificationsUser');
      await bump(request, r.requestId, 'notifications');
      await refreshUser(r.userId);
    } else {
      await bump(requestprofessional, r.requestprofessionalId, 'notificationsProfessional');
      await refreshProfessional(r.professionalId);
    }
  });

  // avg from the three marks; the request points at its rating; the professional's rating is the
  // average of its ratings' avg.
  rating.observe('before save', async (ctx) => {
    const r = ctx.instance;
    if (r) r.avg = ((r.quality || 0) + (r.attention || 0) + (r.price || 0)) / 3;
  });
  rating.observe('after save', async (ctx) => {
    const r = ctx.instance;
    if (!ctx.isNewInstance) return;
    await patch(request, r.requestId, {ratingId: r.id});
    const all = await rating.find({where: {professionalId: r.professionalId}});
    await patch(professional, r.professionalId, {rating: sum(all, 'avg') / all.length}, quiet);
  });

  return {refreshUser, refreshProfessional};
};
