# QR codes: a code drawn for a text, one for an empty text (nothing to encode), and the login code
# URL fetched from the account server.
function Main_0
  str "CreateQrCode"
  null
  set 1
  str ""
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "CreateQrCode"
  null
  set 1
  str "https://invite.example/c?code=42"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "GetQrCode"
  null
  int 8
  call Act_2
  pop
  str "qr done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
