# J6: JSON parse and stringify, with the key filter
function Main_0
  str "{"name":"ann","level":7,"rate":1.5,"tags":["a","b"],"ok":true,"none":null,"pos":{"x":3}}"
  builtin -730189122 1 # parse JSON
  store 1
  str "name "
  str "name"
  int 1
  get 1
  add
  str " level+1 "
  add
  str "level"
  int 1
  get 1
  int 1
  add
  add
  str " x "
  add
  str "pos"
  str "x"
  int 2
  get 1
  add
  str " tag 1 "
  add
  str "tags"
  int 1
  int 2
  get 1
  add
  str " rate "
  add
  str "rate"
  int 1
  get 1
  builtin -611829181 1 # type of
  add
  builtin 73596374 1 # print
  pop
  str "some "
  load 1
  str "level, name,tags"
  builtin 1093319303 2 # to JSON, only the listed keys in their order
  add
  builtin 73596374 1
  pop
  builtin 74111469 0 # new map
  store 2
  str "k"
  int 1
  int 5
  put 2
  str "all "
  load 2
  builtin 1093319302 1 # to JSON
  add
  builtin 73596374 1
  pop
  str "round trip "
  load 1
  str "pos,ok,none"
  builtin 1093319303 2
  builtin -730189122 1
  str "ok,pos"
  builtin 1093319303 2
  add
  builtin 73596374 1
  pop
  str "broken "
  str "{"a":"
  builtin -730189122 1 # not JSON: an empty value
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
