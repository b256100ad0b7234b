# Data tracking: device sync on, plugin start with an API key, its queued answers, tracking events
# (one with a key that has no value), and an SDK event.
function Main_0
  str "EnableDataTrack"
  null
  set 1
  str "syn"
  append 1
  str "true"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "Initialize"
  null
  set 1
  str "key-77"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "getDeviceInfoReceiveData"
  null
  int 8
  call Act_2
  pop
  str "DataTracking"
  null
  set 1
  str "stage"
  append 1
  str "3"
  append 1
  str "hero"
  append 1
  str "Ann Lee"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "h5DataTracking"
  null
  set 1
  str "page"
  append 1
  str "shop"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "h5DataTracking"     # a key without its value
  null
  set 1
  str "lonely"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "SDKTracking"
  null
  set 1
  str "fb_mobile_purchase"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "tracking done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
