// Stand-in for the app's backend: the socket.io chat (default path, same port as the REST API).
// Client -> server, and the answer:
//   authentication {id: <access token id>, userId} -> authenticated {userId} (or unauthorized)
//   room:join {roomId, userId}                    -> room:join {roomId}
//   message:send <message JSON>                   -> message:send <stored message, with id, uid,
//       createdAt, and readed = whether the other side was in the room> to everyone in the room
//   room:readAll {roomId, userId}   marks the other side's messages read, clears own unread counts
//   room:leave {roomId, userId}
// Other events are ignored until the socket is authenticated.
const socketio = require('socket.io');

module.exports = function chat(server, app) {
  const {AccessToken, room, message} = app.models;
  const io = socketio(server);

  // Whether someone other than userId has a socket in the room.
  const otherIn = (roomId, userId) => {
    const members = io.sockets.adapter.rooms[roomId];
    return Object.keys(members ? members.sockets : {})
      .some((sid) => io.sockets.connected[sid] && io.sockets.connected[sid].userId !== userId);
  };

  io.on('connection', (socket) => {
    const on = (event, handler) => socket.on(event, (data) => {
      if (event !== 'authentication' && !socket.userId) return;
      Promise.resolve(handler(data || {})).catch((err) => console.error(event, err.message));
    });

    on('authentication', async ({id, userId}) => {
      const token = id && await new Promise((done) => AccessToken.resolve(id, (err, t) => done(!err && t)));
      if (!token || token.userId !== userId) return socket.emit('unauthorized', {message: 'Invalid token'});
      socket.userId = userId;
      socket.emit('authenticated', {userId});
    });

    on('room:join', async ({roomId}) => {
      if (!await room.exists(roomId)) return;
      socket.join(roomId);
      socket.emit('room:join', {roomId});
    });

    // A resent message (same uid) is answered with the stored one instead of being saved twice.
    // Ids, times and the read flag are the server's; the client's local state is not stored.
    on('message:send', async (sent) => {
      const {id, status, uploading, image, room: unused, createdAt, updatedAt, ...fields} = sent;
      if (!fields.roomId || !await room.exists(fields.roomId)) return;
      const where = {roomId: fields.roomId, uid: fields.uid};
      const saved = fields.uid && await message.findOne({where}) || await message.create({
        ...fields, ownerId: fields.ownerId || socket.userId, readed: otherIn(fields.roomId, socket.userId),
      });
      const reply = await message.findById(saved.id);
      io.to(fields.roomId).emit('message:send', reply.toJSON());
    });

    on('room:readAll', async ({roomId}) => {
      const r = await room.findById(roomId);
      if (!r) return;
      await message.updateAll({roomId, ownerId: {neq: socket.userId}, readed: false}, {readed: true});
      const side = socket.userId === r.professionalId ?
        {unreadedProfessional: 0, notificationsProfessional: 0} : {unreaded: 0, notifications: 0};
      await room.updateAll({id: roomId}, side, {quiet: true});
    });

    on('room:leave', async ({roomId}) => socket.leave(roomId));
  });
};
