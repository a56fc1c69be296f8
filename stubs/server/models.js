// Stand-in for the app's backend: the LoopBack models the Android app calls, named and pluralised
// as its client does (evo-inflector English plurals), with the properties and relations its
// filters and includes use. Ids and foreign keys are strings; PUT patches only the fields sent.
const id = {type: 'string', id: true, defaultFn: 'uuidv4'};
const ref = 'string';
const counter = {type: 'number', default: 0};
const stamps = {createdAt: 'date', updatedAt: 'date'};
const belongsTo = (model, foreignKey) => ({type: 'belongsTo', model, foreignKey});
const hasMany = (model, foreignKey) => ({type: 'hasMany', model, foreignKey});
const referencesMany = (model, foreignKey) => ({type: 'referencesMany', model, foreignKey});
const tokens = {
  type: 'hasMany', model: 'AccessToken', options: {disableInclude: true},
  polymorphic: {foreignKey: 'userId', discriminator: 'principalType'},
};

const person = {
  id, name: 'string', phone: 'string', address: 'string', details: 'string', geopoint: 'object',
  province: 'string', locality: 'string', pictureId: ref, notifications: counter, ...stamps,
};

// name, plural, properties, relations, and extra settings: base model, default scope, and `owned`,
// the fields only the server writes (the app sends its cached copies back on save).
module.exports = [
  ['user', 'users', person, {picture: belongsTo('image', 'pictureId'), accessTokens: tokens},
    {base: 'User', scope: {include: 'picture'}, owned: ['notifications']}],
  ['professional', 'professionals', {
    ...person, business: 'string', desc: 'string', range: 'number', rating: counter, coverId: ref,
    categoryIds: [ref], subcategoryIds: [ref], timetables: ['object'],
  }, {
    picture: belongsTo('image', 'pictureId'), cover: belongsTo('image', 'coverId'),
    categories: referencesMany('category', 'categoryIds'),
    subcategories: referencesMany('subcategory', 'subcategoryIds'),
    ratings: hasMany('rating', 'professionalId'), accessTokens: tokens,
  }, {base: 'User', scope: {include: 'picture'}, owned: ['notifications', 'rating']}],
  ['country', 'countries', {id, iso: 'string', name: 'string', domain: 'string', code: 'string',
    geopoint: 'object'}, {}],
  ['category', 'categories', {id, name: 'string', order: 'number', iconId: ref, imageIds: [ref]}, {
    icon: belongsTo('image', 'iconId'), images: referencesMany('image', 'imageIds'),
    subcategories: hasMany('subcategory', 'categoryId'),
  }],
  ['subcategory', 'subcategories', {id, name: 'string', order: 'number', categoryId: ref},
    {category: belongsTo('category', 'categoryId')}],
  ['requestdate', 'requestdates', {id, name: 'string', order: 'number'}, {}],
  ['requesttime', 'requesttimes', {id, name: 'string', order: 'number'}, {}],
  ['validity', 'validities', {id, name: 'string', time: 'number'}, {}],
  ['request', 'requests', {
    id, userId: ref, desc: 'string', details: 'string', address: 'string', geopoint: 'object',
    categoryIds: [ref], subcategoryIds: [ref], imageIds: [ref], dateId: ref, timeId: ref,
    status: {type: 'string', default: 'none'}, condition: {type: 'string', default: 'first'},
    notifications: counter, budgets: counter, chats: counter, demands: counter,
    budgetId: ref, ratingId: ref, ...stamps,
  }, {
    user: belongsTo('user', 'userId'), date: belongsTo('requestdate', 'dateId'),
    time: belongsTo('requesttime', 'timeId'), images: referencesMany('image', 'imageIds'),
    categories: referencesMany('category', 'categoryIds'),
    subcategories: referencesMany('subcategory', 'subcategoryIds'),
    budget: belongsTo('budget', 'budgetId'), rating: belongsTo('rating', 'ratingId'),
  }, {scope: {include: ['user', 'date', 'time', 'images', {categories: 'icon'}, 'subcategories']}, owned: ['status', 'condition', 'notifications', 'budgets',
    'chats', 'demands', 'budgetId', 'ratingId']}],
  ['requestprofessional', 'requestprofessionals', {
    id, requestId: ref, professionalId: ref, userId: ref, roomId: ref, budgetId: ref,
    status: {type: 'string', default: 'none'}, notificationsProfessional: counter,
    notificationsUser: counter, ...stamps,
  }, {
    request: belongsTo('request', 'requestId'), professional: belongsTo('professional', 'professionalId'),
    user: belongsTo('user', 'userId'), room: belongsTo('room', 'roomId'),
    budget: belongsTo('budget', 'budgetId'),
  }, {owned: ['status', 'notificationsProfessional', 'notificationsUser', 'roomId', 'budgetId']}],
  ['budget', 'budgets', {
    id, requestprofessionalId: ref, requestId: ref, userId: ref, professionalId: ref,
    validityId: ref, expires: 'date', date: 'date', time: 'string', desc: 'string',
    amount: 'number', concepts: ['object'], status: {type: 'string', default: 'none'}, ...stamps,
  }, {
    request: belongsTo('request', 'requestId'), user: belongsTo('user', 'userId'),
    professional: belongsTo('professional', 'professionalId'),
    requestprofessional: belongsTo('requestprofessional', 'requestprofessionalId'),
    validity: belongsTo('validity', 'validityId'),
  }, {scope: {include: 'validity'}}],
  ['room', 'rooms', {
    id, userId: ref, professionalId: ref, requestId: ref, requestprofessionalId: ref, messageId: ref,
    unreaded: counter, unreadedProfessional: counter, notifications: counter,
    notificationsProfessional: counter, ...stamps,
  }, {
    user: belongsTo('user', 'userId'), professional: belongsTo('professional', 'professionalId'),
    request: belongsTo('request', 'requestId'),
    requestprofessional: belongsTo('requestprofessional', 'requestprofessionalId'),
    message: belongsTo('message', 'messageId'),
  }, {scope: {include: 'message'}, owned: ['messageId', 'unreaded', 'unreadedProfessional',
    'notifications', 'notificationsProfessional']}],
  ['message', 'messages', {
    id, uid: 'string', ownerId: ref, userId: ref, professionalId: ref, requestId: ref,
    requestprofessionalId: ref, roomId: ref, text: 'string', type: 'string', imageId: ref,
    requestStatus: 'string', readed: {type: 'boolean', default: false}, ...stamps,
  }, {room: belongsTo('room', 'roomId'), image: belongsTo('image', 'imageId')},
  {scope: {include: 'image'}}],
  ['rating', 'ratings', {
    id, professionalId: ref, userId: ref, budgetId: ref, requestId: ref, quality: 'number',
    attention: 'number', price: 'number', avg: 'number', comments: 'string', ...stamps,
  }, {user: belongsTo('user', 'userId'), professional: belongsTo('professional', 'professionalId')}],
  ['installation', 'installations', {
    id, appId: 'string', appVersion: 'string', userId: 'string', deviceToken: 'string',
    deviceType: 'string', subscriptions: ['string'], timeZone: 'string', status: 'string', ...stamps,
  }, {}],
  ['image', 'images', {
    id, name: 'string', format: 'string', width: 'number', height: 'number',
    sUrl: 'string', mUrl: 'string', lUrl: 'string', xlUrl: 'string',
  }, {}],
  ['notification', 'notifications', {}, {}, {base: 'Model'}],
];
