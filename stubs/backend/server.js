// Stands for the servers the driver app talks to, which can't be had here: the REST backend
// (https://www.backend.example/), its socket.io server (https://api.taxi-service.example/),
// Google's Directions service (https://maps.googleapis.com/maps/api/directions/json) and the
// picture hosts. It also offers what a rider's app and the SMS / push gateways would do, as
// /rider/* calls and /outbox/* reads. Everything is kept in memory; a restart clears it.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

// Fares and speed, in one place: fare = base + perKm * km (rounded to whole units).
const RATES = { city: { base: 100, perKm: 40 }, outgoing: { base: 300, perKm: 35 }, rental: { base: 500, perKm: 30 } };
const SPEED_KMH = 30;
// Booking states, as the app's AppConstant numbers them (0 also means "offered, not accepted").
const S = { NONE: 0, USER_CANCELLED: 2, DRIVER_CANCELLED: 3, ACCEPTED: 4, ARRIVED: 5, STARTED: 6, ENDED: 7 };

const drivers = new Map(); // _id -> driver
const tokens = new Map(); // access_token -> driver _id
const riders = new Map(); // mobile -> { _id, Name, mobile_number }
const rides = new Map(); // booking_id -> ride
const smsOutbox = []; // { mobile_number, country_code, code, text, sent_on }
const pushOutbox = new Map(); // driver _id -> [data maps]
const uploads = new Map(); // "uploads/<name>" -> Buffer
const reports = [], sosAlerts = [], calls = new Map();
const contents = JSON.parse(fs.readFileSync(path.join(__dirname, 'content.json'), 'utf8'));
let bookingSeq = 1000, uploadSeq = 0;

const newId = () => crypto.randomBytes(12).toString('hex');
const num = (v, d = 0) => (v === undefined || v === null || v === '' || isNaN(+v) ? d : +v);
const round2 = (x) => Math.round(x * 100) / 100;
function km(lat1, lng1, lat2, lng2) {
  const r = (d) => (d * Math.PI) / 180, a = Math.sin(r(lat2 - lat1) / 2) ** 2 +
    Math.cos(r(lat1)) * Math.cos(r(lat2)) * Math.sin(r(lng2 - lng1) / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(a));
}
const fareFor = (type, dist) => { const t = RATES[type] || RATES.city; return Math.round(t.base + t.perKm * dist); };
const minutesFor = (dist) => Math.ceil((dist / SPEED_KMH) * 60);

class HttpError extends Error { constructor(code, message) { super(message); this.code = code; } }
const fail = (code, message) => { throw new HttpError(code, message); };
const ok = (res, message, response) => res.json({ status: 200, message, response });

// ---- drivers ----
function profile(d) {
  return {
    _id: d._id, Full_Name: d.Full_Name, mobile_number: d.mobile_number, country_code: d.country_code,
    access_token: d.access_token, device_token: d.device_token, device_type: d.device_type,
    latitude: d.latitude, longitude: d.longitude, driver_profile_pic: d.driver_profile_pic,
    service_status: d.service_status, averageRating: d.averageRating, is_verified: d.is_verified,
    is_profile_created: 1, is_driver_verify: 1, is_approved: 1, is_blocked: 0, isDeleted: 0,
    isBusy: busyRide(d) ? 1 : 0, created_on: d.created_on, modified_on: d.modified_on, lastLogin: d.lastLogin,
    location: { type: 'Point', coordinates: [num(d.longitude), num(d.latitude)], default: [] },
    language: d.language, pakiPointsEarned: 0, totalBookings: String(driverRides(d).length), tier: 'standard',
    paki_id: d._id, socket_id: '', vehicle_id: '', currentVehicle: '', email: '', password: '',
    CNIC: '', CNIC2: '', CNIC_back_image: '', CNIC_front_image: '', address: '', addressImage: '',
    backImage: '', frontImage: '', city: '', comments: '', driving_license_image: '', franchise_id: '',
    reference_mobile_number: '', reference_name: '', reference_relation: '', remark: '',
    updateRequestApproved: 0, updateRequestApprovedForDocument: 0, verification_code: '',
  };
}
function userBean(d, r) {
  return {
    _id: d._id, booking_id: r.booking_id, booking_status: r.booking_status, cancelReasonDriver: r.cancelReasonDriver,
    mobile_number: d.mobile_number, country_code: d.country_code, access_token: d.access_token,
    device_token: d.device_token, device_type: d.device_type, latitude: d.latitude, longitude: d.longitude,
    service_status: d.service_status, profile_image: d.driver_profile_pic, is_email_verify: 0, is_profile_create: 1,
    notification_status: 1, emailId: '', password: '', created_on: String(d.created_on),
    modified_on: String(d.modified_on), is_blocked: 0, pakiPointsEarned: 0,
  };
}
function auth(req) {
  const id = tokens.get(req.get('access_token') || '');
  if (!id || !drivers.has(id)) fail(401, 'Session expired, please log in again');
  return drivers.get(id);
}
const driverRides = (d) => [...rides.values()].filter((r) => r.driver_id === d._id);
const busyRide = (d) => driverRides(d).find((r) => r.booking_status >= S.ACCEPTED && r.booking_status <= S.STARTED);

// ---- rides ----
function rideJson(r) {
  const { offered_to, rejected_by, ...out } = r;
  return out;
}
function ownRide(d, bookingId) {
  const r = rides.get(String(bookingId || ''));
  if (!r) fail(404, 'Booking not found');
  if (r.driver_id !== d._id && r.offered_to !== d._id) fail(403, 'This booking is not yours');
  return r;
}
function setStatus(r, from, to, what) {
  if (!from.includes(r.booking_status)) fail(409, `Cannot ${what}: booking status is ${r.booking_status}`);
  r.booking_status = to;
}
function push(driverId, data) {
  const m = {};
  for (const [k, v] of Object.entries(data)) m[k] = String(v);
  if (!pushOutbox.has(driverId)) pushOutbox.set(driverId, []);
  pushOutbox.get(driverId).push(m);
}
// Offers the ride to the chosen online driver, or else to the most recently active online, free
// driver who has not rejected it; pushes the booking request to that driver.
function offer(r, wanted) {
  const free = (d) => d.service_status && d.access_token && !busyRide(d) && !r.rejected_by.includes(d._id);
  let d = wanted ? drivers.get(wanted) : null;
  if (wanted && (!d || !free(d))) return null;
  if (!d) d = [...drivers.values()].filter(free).sort((a, b) => b.lastActive - a.lastActive)[0];
  r.offered_to = d ? d._id : null;
  if (!d) return null;
  push(d._id, {
    notification_type: r.booking_type, body: `New ${r.booking_type === 3 ? 'advance ' : ''}booking request from ${r.user_full_name}`,
    booking_id: r.booking_id, booked_on: r.booked_on, type: r.type,
    user_id: r.user_id._id, user_full_name: r.user_full_name, mobile: r.user_mobile, user_name: r.user_full_name, user_mobile: r.user_mobile,
    pickup_address: r.pickup_address, pickup_latitude: r.pickup_latitude, pickup_longitude: r.pickup_longitude,
    drop_address: r.drop_address, drop_latitude: r.drop_latitude, drop_longitude: r.drop_longitude,
    totalFare: r.totalFare, totalDistance: Math.round(r.estimatedDistance * 1000), totalTime: r.totalTime,
    vehicleTypeSelected: r.vehicleTypeSelected, promoCode: r.promoCode, promocodeApplied: r.promocodeApplied,
    pickup_time: r.pickup_time,
  });
  return d;
}
function accept(d, bookingId) {
  const r = rides.get(String(bookingId || ''));
  if (!r) fail(404, 'Booking not found');
  if (r.offered_to !== d._id || r.booking_status !== S.NONE) fail(409, 'This booking is no longer available');
  if (busyRide(d)) fail(409, 'Finish your current ride first');
  Object.assign(r, { driver_id: d._id, booking_status: S.ACCEPTED, driverAssigned: 1, accepted_on: Date.now() });
  return r;
}
function reject(d, r) {
  if (r.offered_to !== d._id || r.booking_status !== S.NONE) fail(409, 'This booking is no longer offered to you');
  r.rejected_by.push(d._id);
  offer(r);
  return r;
}
// Each ride type has its own end call (city: endride, outgoing: endrideoutcity, rental: endriderental).
// City and out-city rides keep the fare that their invoice showed; a rental's fare comes from the distance driven.
function finish(d, body, type) {
  const r = ownRide(d, body.booking_id), rental = type === 'rental';
  if (r.type !== type) fail(409, `This is a ${r.type} ride: it cannot be ended as a ${type} ride`);
  setStatus(r, rental ? [S.ACCEPTED, S.ARRIVED, S.STARTED] : [S.STARTED], S.ENDED, 'end the ride');
  const driven = num(body.distanceDriven);
  const dist = round2(driven > 0 ? driven : r.estimatedDistance);
  const now = Date.now();
  Object.assign(r, {
    distanceDriven: driven, totalDistance: dist, totalFare: rental ? fareFor(r.type, dist) : r.totalFare, endRide: now,
    totalTime: Math.max(1, Math.round((now - (r.startRideTime || r.accepted_on)) / 60000)), chat_id: body.id || '',
  });
  return { ...rideJson(r), user_id: r.user_id._id }; // the app reads the rider of an ended ride as its id
}

// ---- directions (Google's encoded polyline format) ----
function encodePolyline(points) {
  let out = '', pLat = 0, pLng = 0;
  const enc = (v) => {
    v = v < 0 ? ~(v << 1) : v << 1;
    let s = '';
    while (v >= 0x20) { s += String.fromCharCode((0x20 | (v & 0x1f)) + 63); v >>= 5; }
    return s + String.fromCharCode(v + 63);
  };
  for (const [lat, lng] of points) {
    const a = Math.round(lat * 1e5), b = Math.round(lng * 1e5);
    out += enc(a - pLat) + enc(b - pLng);
    pLat = a; pLng = b;
  }
  return out;
}
function directions(q) {
  const parse = (s) => String(s || '').split(',').map(Number);
  const [a, b] = [parse(q.origin), parse(q.destination)];
  if (a.length !== 2 || b.length !== 2 || [...a, ...b].some((x) => !isFinite(x)))
    return { status: 'INVALID_REQUEST', error_message: 'origin and destination must be "lat,lng"', routes: [] };
  const dist = km(a[0], a[1], b[0], b[1]), secs = Math.round((dist / SPEED_KMH) * 3600);
  const pts = [0, 0.25, 0.5, 0.75, 1].map((t) => [a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t]);
  const mins = Math.max(1, Math.round(secs / 60));
  const durText = mins < 60 ? `${mins} min${mins > 1 ? 's' : ''}` : `${Math.floor(mins / 60)} hour${mins >= 120 ? 's' : ''} ${mins % 60} mins`;
  const distance = { text: dist < 1 ? `${Math.round(dist * 1000)} m` : `${dist.toFixed(1)} km`, value: Math.round(dist * 1000) };
  const loc = ([lat, lng]) => ({ lat, lng }), polyline = { points: encodePolyline(pts) };
  const leg = { distance, duration: { text: durText, value: secs }, start_location: loc(a), end_location: loc(b),
    steps: [{ distance, duration: { text: durText, value: secs }, start_location: loc(a), end_location: loc(b), polyline, travel_mode: 'DRIVING' }] };
  return { status: 'OK', routes: [{ summary: 'Direct', overview_polyline: polyline, legs: [leg],
    bounds: { northeast: loc([Math.max(a[0], b[0]), Math.max(a[1], b[1])]), southwest: loc([Math.min(a[0], b[0]), Math.min(a[1], b[1])]) } }] };
}

// ---- HTTP ----
const app = express();
const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 10 << 20 } });
app.use((req, res, next) => { console.log(new Date().toISOString(), req.method, req.get('host'), req.url); next(); });
app.use(express.json());
app.use(express.urlencoded({ extended: false }));
const h = (fn) => (req, res, next) => { try { fn(req, res); } catch (e) { next(e); } };
const B = (req) => ({ ...req.query, ...(req.body || {}) });

app.post('/driver/driver_signup', h((req, res) => {
  const b = B(req), mobile = String(b.mobile_number || '').trim();
  if (!/^\d{4,15}$/.test(mobile)) fail(400, 'Please enter a valid mobile number');
  let d = [...drivers.values()].find((x) => x.mobile_number === mobile);
  const now = Date.now();
  if (!d) {
    d = { _id: newId(), mobile_number: mobile, Full_Name: `Driver ${mobile.slice(-4)}`, driver_profile_pic: '',
      averageRating: 0, is_verified: 0, created_on: now, language: 'English' };
    drivers.set(d._id, d);
  }
  if (!d.access_token) { d.access_token = crypto.randomBytes(24).toString('hex'); tokens.set(d.access_token, d._id); }
  Object.assign(d, { country_code: String(b.country_code || ''), device_token: String(b.device_token || ''),
    device_type: String(b.device_type || ''), latitude: String(b.latitude || '0.0'), longitude: String(b.longitude || '0.0'),
    service_status: true, lastLogin: Math.floor(now / 1000), modified_on: now, lastActive: now,
    code: String(crypto.randomInt(0, 10000)).padStart(4, '0') });
  smsOutbox.push({ mobile_number: mobile, country_code: d.country_code, code: d.code,
    text: `Your verification code is ${d.code}`, sent_on: now });
  ok(res, 'Verification code sent', profile(d));
}));
app.post('/driver/verify_driver', h((req, res) => {
  const d = auth(req), code = String(B(req).Verification_code || '').trim();
  if (!d.code || code !== d.code) fail(400, 'Invalid verification code');
  Object.assign(d, { code: null, is_verified: 1, lastActive: Date.now() });
  ok(res, 'Mobile number verified', profile(d));
}));
app.post('/driver/editprofile', upload.single('driver_profile_pic'), h((req, res) => {
  const d = auth(req);
  if (req.body.language) d.language = String(req.body.language);
  if (req.file) {
    const ext = (path.extname(req.file.originalname || '').toLowerCase().match(/^\.[a-z0-9]{1,5}$/) || ['.jpg'])[0];
    d.driver_profile_pic = `uploads/${d._id}-${++uploadSeq}${ext}`;
    uploads.set(d.driver_profile_pic, req.file.buffer);
  }
  d.modified_on = Date.now();
  const { Full_Name, _id, country_code, driver_profile_pic, mobile_number } = d;
  ok(res, 'Profile updated', { Full_Name, _id, country_code, driver_profile_pic, mobile_number });
}));
app.post('/driver/change_service_status', h((req, res) => {
  const d = auth(req);
  d.service_status = String(B(req).service_status) === 'true';
  d.lastActive = Date.now();
  ok(res, d.service_status ? 'You are online' : 'You are offline', profile(d));
}));
app.post('/driver/gethomescreendata', h((req, res) => {
  const done = driverRides(auth(req)).filter((r) => r.booking_status === S.ENDED);
  const today = new Date().toDateString();
  ok(res, 'Home screen data', [{
    kmsDriven: Math.round(done.reduce((s, r) => s + r.totalDistance, 0)),
    todayRides: done.filter((r) => new Date(r.endRide).toDateString() === today).length,
    yourBalance: Math.round(done.reduce((s, r) => s + r.totalFare, 0)),
  }]);
}));
app.post('/driver/driverrides', h((req, res) => {
  const mine = driverRides(auth(req)).sort((a, b) => b.booked_on - a.booked_on);
  const upcoming = (r) => r.booking_type === 3 && r.booking_status === S.ACCEPTED;
  const card = (r) => ({ booked_on: r.booked_on, booking_id: r.booking_id, booking_status: String(r.booking_status),
    driver_id: r.driver_id, pickup_address: r.pickup_address, drop_address: r.drop_address, rating: r.rating,
    ratingsGiven: r.ratingsGiven, review: r.review, totalDistance: Math.round(r.totalDistance), totalTime: r.totalTime,
    totalFare: r.totalFare, user_full_name: r.user_full_name });
  const group = (_id, list) => ({ _id, array: {
    ongoing_booking: list.filter((r) => r.booking_status >= S.ACCEPTED && r.booking_status <= S.STARTED && !upcoming(r)).map(card),
    completed_booking: list.filter((r) => r.booking_status === S.ENDED).map(card),
    cancelled_booking: list.filter((r) => r.booking_status === S.USER_CANCELLED || r.booking_status === S.DRIVER_CANCELLED).map(card),
    upcoming_booking: list.filter(upcoming).map(card) } });
  const of = (t) => mine.filter((r) => r.type === t);
  // The app reads the groups by position: instant (city rides booked for now), rental, city, out-city.
  ok(res, 'My rides', mine.length === 0 ? [] : [group('instant', of('city').filter((r) => r.booking_type === 2)),
    group('rental', of('rental')), group('city', of('city')), group('outcity', of('outgoing'))]);
}));
app.post('/driver/deleteaccount', h((req, res) => {
  const d = auth(req);
  if (B(req)._id && B(req)._id !== d._id) fail(403, 'You can only delete your own account');
  if (busyRide(d)) fail(409, 'Finish your current ride first');
  tokens.delete(d.access_token);
  drivers.delete(d._id);
  ok(res, 'Your account has been deleted', null);
}));
app.post('/rides/logout', h((req, res) => {
  const d = auth(req);
  if (B(req)._id && B(req)._id !== d._id) fail(403, 'Wrong account');
  tokens.delete(d.access_token);
  Object.assign(d, { access_token: '', service_status: false });
  ok(res, 'Logged out successfully', null);
}));
app.post('/admin/get_content_user', h((req, res) => {
  auth(req);
  const norm = (s) => String(s).toLowerCase().replace(/[^a-z0-9]/g, '').replace(/s$/, '');
  const key = Object.keys(contents).find((k) => !k.startsWith('_') && norm(k) === norm(B(req).content_type || ''));
  if (!key) fail(404, 'No such page');
  ok(res, 'Content', { _id: norm(key), content_type: key, content: contents[key] });
}));
app.post('/rides/reportdriver', h((req, res) => {
  const d = auth(req), b = B(req), text = String(b.complaintDescription || '').trim();
  if (!text) fail(400, 'Please describe the problem');
  reports.push({ _id: newId(), byDriver: num(b.byDriver, 1), byUser: 0, complaintDescription: text, driver_id: d._id, resolved: 0, user_id: null });
  ok(res, 'Report sent', reports.filter((r) => r.driver_id === d._id));
}));
app.post('/rides/sendsos', h((req, res) => {
  const d = auth(req), s = { _id: newId(), driver_id: d._id, isResolved: 0, isUSer: false, location: String(B(req).location || ''), user_id: null };
  sosAlerts.push(s);
  ok(res, 'SOS sent', s);
}));
app.post('/rides/ongoingridedriver', h((req, res) => {
  const d = auth(req);
  const last = driverRides(d).filter((r) => r.accepted_on).sort((a, b) => b.accepted_on - a.accepted_on)[0];
  const current = busyRide(d) || (last && last.booking_status === S.USER_CANCELLED ? last : null);
  ok(res, current ? 'Ongoing ride' : 'No ongoing ride', current ? rideJson(current) : { booking_status: S.NONE });
}));
app.post('/rides/acceptrequest', h((req, res) => ok(res, 'Booking accepted', { booking_id: accept(auth(req), B(req).booking_id).booking_id })));
app.post('/rides/acceptride', h((req, res) => { const d = auth(req); ok(res, 'Booking accepted', userBean(d, accept(d, B(req).booking_id))); }));
app.post('/rides/rejectrequest', h((req, res) => {
  const d = auth(req);
  ok(res, 'Booking rejected', { booking_id: reject(d, ownRide(d, B(req).booking_id)).booking_id });
}));
app.get('/rides/rejectride', h((req, res) => {
  const d = auth(req), r = [...rides.values()].find((x) => x.offered_to === d._id && x.booking_status === S.NONE);
  if (!r) fail(404, 'No booking request to reject');
  ok(res, 'Booking rejected', { booking_id: reject(d, r).booking_id });
}));
app.post('/rides/driverarrived', h((req, res) => {
  const d = auth(req), r = ownRide(d, B(req).booking_id);
  setStatus(r, [S.ACCEPTED], S.ARRIVED, 'mark arrival');
  r.arrived_on = Date.now();
  ok(res, 'Arrived at pickup', userBean(d, r));
}));
app.post('/rides/startride', h((req, res) => {
  const r = ownRide(auth(req), B(req).booking_id);
  setStatus(r, [S.ACCEPTED, S.ARRIVED], S.STARTED, 'start the ride');
  r.startRideTime = Date.now();
  ok(res, 'Ride started', rideJson(r));
}));
app.post('/rides/endride', h((req, res) => ok(res, 'Ride ended', finish(auth(req), B(req), 'city'))));
app.post('/rides/endrideoutcity', h((req, res) => ok(res, 'Ride ended', finish(auth(req), B(req), 'outgoing'))));
app.post('/rides/endriderental', h((req, res) => {
  const { drop_location, ...r } = finish(auth(req), B(req), 'rental'); // the app reads rental drop points as whole numbers
  ok(res, 'Rental ended', r);
}));
app.post('/rides/cancelbookingbydriver', h((req, res) => {
  const d = auth(req), b = B(req), r = ownRide(d, b.booking_id);
  setStatus(r, [S.ACCEPTED, S.ARRIVED, S.STARTED], S.DRIVER_CANCELLED, 'cancel');
  Object.assign(r, { cancelReasonDriver: String(b.cancelReasonDriver || ''), cancelled_on: Date.now(), chat_id: b.id || '' });
  ok(res, 'Booking cancelled', userBean(d, r));
}));
app.post('/rides/getcurrentinvoice', h((req, res) => {
  const r = ownRide(auth(req), B(req).booking_id);
  const dist = r.booking_status === S.ENDED ? r.totalDistance : r.estimatedDistance, fare = r.totalFare;
  ok(res, 'Invoice', { _id: r._id, booking_id: r.booking_id, pickup_address: r.pickup_address, drop_address: r.drop_address,
    totalDistance: dist, fareTrip: fare, riderDiscount: 0, totalFare: fare, promoCode: r.promoCode, promocodeApplied: r.promocodeApplied });
}));
app.post('/rides/getconnectionrequestdriver', h((req, res) => {
  const d = auth(req), c = { _id: newId(), channel_id: `ch-${newId()}`, caller: d._id, receiver: String(B(req).reciever_id || ''), started: Date.now() };
  calls.set(c._id, c);
  ok(res, 'Calling', { _id: c._id, channel_id: c.channel_id });
}));
app.post('/rides/disconnectconnectionstatusdriver', h((req, res) => {
  auth(req);
  const c = calls.get(String(B(req)._id || ''));
  if (!c) fail(404, 'No such call');
  Object.assign(c, { ended: Date.now(), callDuration: num(B(req).callDuration) });
  ok(res, 'Call ended', null);
}));

// Rider side, as a rider's app would call.
app.post('/rider/book', h((req, res) => {
  const b = B(req), type = { outcity: 'outgoing', outgoing: 'outgoing', rental: 'rental', city: 'city' }[String(b.ride_type || b.type || 'city').toLowerCase()];
  const bookingType = num(b.booking_type, 2), name = String(b.user_name || b.rider_name || '').trim(), mobile = String(b.user_mobile || b.rider_mobile || '').trim();
  if (!type) fail(400, 'ride_type must be city, outcity or rental');
  if (bookingType !== 2 && bookingType !== 3) fail(400, 'booking_type must be 2 (instant) or 3 (advance)');
  if (!name || !mobile) fail(400, 'user_name and user_mobile are required');
  const pLat = num(b.pickup_latitude, NaN), pLng = num(b.pickup_longitude, NaN);
  if (!isFinite(pLat) || !isFinite(pLng)) fail(400, 'pickup_latitude and pickup_longitude are required');
  const noDrop = b.drop_latitude === undefined && type === 'rental';
  const dLat = noDrop ? pLat : num(b.drop_latitude, NaN), dLng = noDrop ? pLng : num(b.drop_longitude, NaN);
  if (!isFinite(dLat) || !isFinite(dLng)) fail(400, 'drop_latitude and drop_longitude are required');
  if (!riders.has(mobile)) riders.set(mobile, { _id: newId(), Name: name, mobile_number: mobile });
  const dist = round2(km(pLat, pLng, dLat, dLng)), now = Date.now();
  const r = {
    _id: newId(), booking_id: `BK${++bookingSeq}`, booking_type: bookingType, type, booking_status: S.NONE, driver_id: null,
    offered_to: null, rejected_by: [], user_id: riders.get(mobile), user_full_name: name, user_mobile: mobile,
    pickup_address: String(b.pickup_address || `${pLat},${pLng}`), pickup_latitude: pLat, pickup_longitude: pLng,
    pickup_location: { type: 'Point', coordinates: [pLng, pLat] },
    drop_address: String(b.drop_address || (noDrop ? '' : `${dLat},${dLng}`)), drop_latitude: dLat, drop_longitude: dLng,
    drop_location: { type: 'Point', coordinates: [dLng, dLat] },
    booked_on: now, pickup_time: num(b.pickup_time, now), estimatedDistance: dist, estimatedTime: `${minutesFor(dist)} mins`,
    totalDistance: dist, totalFare: fareFor(type, dist), totalTime: minutesFor(dist), distanceDriven: 0,
    vehicleTypeSelected: String(b.vehicleTypeSelected || 'Car'), package_selected: String(b.package_selected || ''),
    promoCode: '', promocodeApplied: false, rating: 0, ratingsGiven: false, review: '', cancelReasonDriver: '', cancelReasonUser: '',
    driverAssigned: 0, outCityRideType: type === 'outgoing' ? 1 : 0, returnBy: 0, leaveOn: 0, startRideTime: 0, endRide: 0,
  };
  if (!offer(r, b.driver_id ? String(b.driver_id) : null)) fail(404, b.driver_id ? 'That driver is not available' : 'No driver is online');
  rides.set(r.booking_id, r);
  ok(res, 'Booking requested', rideJson({ ...r, offered_to_driver: r.offered_to }));
}));
app.post('/rider/cancel', h((req, res) => {
  const b = B(req), r = rides.get(String(b.booking_id || ''));
  if (!r) fail(404, 'Booking not found');
  setStatus(r, [S.NONE, S.ACCEPTED, S.ARRIVED], S.USER_CANCELLED, 'cancel');
  Object.assign(r, { cancelReasonUser: String(b.reason || 'Cancelled by rider'), cancelled_on: Date.now() });
  const to = r.driver_id || r.offered_to;
  if (to) push(to, { notification_type: 0, body: `Booking ${r.booking_id} was cancelled by the rider`, booking_id: r.booking_id });
  ok(res, 'Booking cancelled', rideJson(r));
}));
app.post('/rider/call', h((req, res) => {
  const r = rides.get(String(B(req).booking_id || ''));
  if (!r || !r.driver_id) fail(404, 'No driver on this booking');
  const c = { _id: newId(), channel_id: `ch-${newId()}`, caller: r.user_id._id, receiver: r.driver_id, started: Date.now() };
  calls.set(c._id, c);
  push(r.driver_id, { notification_type: 9, body: `Incoming call from ${r.user_full_name}`, channel_id: c.channel_id, _id: c._id, booking_id: r.booking_id });
  ok(res, 'Calling the driver', { _id: c._id, channel_id: c.channel_id });
}));
app.get('/rider/booking', h((req, res) => {
  const r = rides.get(String(req.query.booking_id || ''));
  if (!r) fail(404, 'Booking not found');
  ok(res, 'Booking', rideJson({ ...r, offered_to_driver: r.offered_to }));
}));

// What the SMS gateway and FCM would deliver, for tests and tries to read.
app.get('/outbox/sms', h((req, res) => {
  const m = String(req.query.mobile || '');
  const sms = smsOutbox.filter((s) => s.mobile_number === m || s.country_code + s.mobile_number === m).pop();
  if (!sms) fail(404, 'No SMS for that number');
  ok(res, 'Latest SMS', sms);
}));
app.get('/outbox/push', h((req, res) => {
  const id = String(req.query.driver_id || ''), list = pushOutbox.get(id) || [];
  pushOutbox.delete(id);
  ok(res, 'Pending pushes', list);
}));

app.get('/maps/api/directions/json', (req, res) => res.json(directions(req.query)));
app.get('/uploads/:name', (req, res) => {
  const buf = uploads.get(`uploads/${req.params.name}`);
  if (!buf) return res.status(404).json({ message: 'No such picture' });
  const magic = buf.subarray(0, 4).toString('hex');
  res.type(magic.startsWith('ffd8') ? 'jpeg' : magic === '89504e47' ? 'png' : magic === '47494638' ? 'gif' : 'application/octet-stream').send(buf);
});
app.use((req, res) => res.status(404).json({ message: `No such endpoint: ${req.method} ${req.path}` }));
app.use((err, req, res, next) => {
  if (!(err instanceof HttpError)) console.error(err);
  res.status(err.code || err.status || 500).json({ status: err.code || 500, message: err.message || 'Server error' });
});

// ---- servers ----
const run = (f) => path.join(__dirname, 'run', f);
const host = process.env.BACKEND_HOST || '127.0.0.1';
const secure = https.createServer({ key: fs.readFileSync(run('key.pem')), cert: fs.readFileSync(run('cert.pem')) }, app);
const io = new Server(secure, { allowEIO3: true, cors: { origin: '*' } });
io.on('connection', (socket) => {
  const driverId = String(socket.handshake.query.driverId || '');
  const d = drivers.get(driverId);
  if (d) d.lastActive = Date.now();
  socket.on('accept_reject_request', (data) => {
    try {
      if (typeof data === 'string') data = JSON.parse(data);
      const me = drivers.get(driverId || String((data && data.driver_id) || ''));
      if (!me || !me.access_token) fail(401, 'Unknown driver');
      const r = accept(me, data && data.booking_id);
      socket.emit('booking_successfully', { message: 'Booking accepted', response: rideJson(r) });
    } catch (e) {
      socket.emit('booking_failed', { message: e.message });
    }
  });
});
secure.listen(num(process.env.HTTPS_PORT, 443), host, () => console.log('https up'));
http.createServer(app).listen(num(process.env.HTTP_PORT, 80), host, () => console.log('http up'));
