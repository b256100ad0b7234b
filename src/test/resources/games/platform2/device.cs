# Device and local data: device facts, free disk, the low-device global, the key-value store,
# the SDK's extra data, the clipboard and the contacts.
function Main_0
  str "DeviceInfo"
  null
  set 1
  str "resolution"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "DeviceInfo"       # a key the device facts do not have
  null
  set 1
  str "nokey"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "MachineState"
  null
  int 8
  call Act_2
  pop
  str "FreeDisk"
  null
  int 8
  call Act_2
  pop
  str "getDeviceInfos"
  null
  int 8
  call Act_2
  pop
  str "IsLowDev="
  str "IsLowDev"
  int 1
  get global
  add
  builtin 73596374 1
  pop
  str "saveDB"
  null
  set 1
  str "hero"
  append 1
  str "lv9"
  append 1
  str "gold,12"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "selectDB"
  null
  set 1
  str "hero"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "selectDB"
  null
  set 1
  str "nobody"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "sdkExtendDataSet"
  null
  set 1
  str "theme"
  append 1
  str "dark"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "sdkExtendDataGet"
  null
  set 1
  str "theme"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "sdkExtendDataSet"  # a value is missing
  null
  set 1
  str "theme"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "GetClipboardTxt"   # nothing copied yet
  null
  int 8
  call Act_2
  pop
  str "SetClipboardTxt"
  null
  set 1
  str " invite 7788 "
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "GetClipboardTxt"
  null
  int 8
  call Act_2
  pop
  str "Contacts"
  null
  int 8
  call Act_2
  pop
  str "device done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
