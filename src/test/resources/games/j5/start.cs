# J5: URL, base64, md5 and RC4 (with base64) encode and decode, as round trips
function Main_0
  str "a b&c=d/é"
  builtin -937950537 1 # URL encode
  store 1
  str "url "
  load 1
  add
  str " back "
  add
  load 1
  builtin -2078359409 1 # URL decode
  add
  builtin 73596374 1 # print
  pop
  str "hello, world"
  builtin 351795863 1 # base64 encode
  store 1
  str "base64 "
  load 1
  add
  str " back "
  add
  load 1
  builtin -788613009 1 # base64 decode
  add
  builtin 73596374 1
  pop
  str "bad base64 "
  str "%%%"
  builtin -788613009 1 # not base64: an empty result
  add
  builtin 73596374 1
  pop
  str "bad url "
  str "100%zz"
  builtin -2078359409 1 # a malformed escape: an empty result
  add
  builtin 73596374 1
  pop
  str "md5 "
  str "abc"
  builtin 103696816 1 # md5 as hex
  add
  builtin 73596374 1
  pop
  str "secret text"
  str "Key"
  builtin 1613773016 2 # RC4 with a key, then base64
  store 1
  str "rc4 "
  load 1
  add
  str " back "
  add
  load 1
  str "Key"
  builtin 620836352 2 # base64 decode, then RC4 with the key
  add
  str " wrong key differs "
  add
  load 1
  str "Kez"
  builtin 620836352 2
  str "secret text"
  ne
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
