# J26: links. Four actors of part.ae, which draws its part "part.ie" (one quad) through a link
# key: the first has no links, the second a link for another part name (nothing changes), the
# third a link putting "other.ie" (two quads) in the part's place, the fourth such a link that
# also calls onPart_1 with its value.
function Main_0
  str "part.ae"
  int 0
  builtin -2055969700 2
  store 1
  str "part.ae"
  int 0
  builtin -2055969700 2
  store 2
  str "part.ae"
  int 0
  builtin -2055969700 2
  store 3
  str "part.ae"
  int 0
  builtin -2055969700 2
  store 4
  builtin 930210730 0
  store 5
  str "nothing.ie"
  str "other.ie"
  builtin -1920549941 2
  append 5
  load 2
  load 5
  builtin -1700757820 2
  pop
  load 3
  str "part.ie"
  str "other.ie"
  builtin -1920549941 2
  builtin -1700757820 2
  pop
  builtin 930210730 0
  store 5
  str "part.ie"
  str "other.ie"
  int 7
  str "onPart_1"
  builtin -2008538382 4
  append 5
  load 4
  load 5
  builtin -1700757820 2
  pop
  str "links "
  load 1
  builtin 1674175823 1
  add
  str " "
  add
  load 2
  builtin 1674175823 1
  add
  str " "
  add
  load 3
  builtin 1674175823 1
  add
  str " "
  add
  load 4
  builtin 1674175823 1
  add
  builtin 73596374 1
  pop
loop:
  int 0
  builtin -1927375779 1
  pop
  load 1
  builtin 1052606391 1
  pop
  load 2
  builtin 1052606391 1
  pop
  load 3
  builtin 1052606391 1
  pop
  load 4
  builtin 1052606391 1
  pop
  builtin 1252859529 0
  pop
  jump loop

function onPart_1
  set 0
  str "seen"
  int 1
  get global
  jumpf first
  null
  ret
first:
  str "seen"
  int 1
  bool true
  put global
  str "part script got "
  load 0
  add
  builtin 73596374 1
  ret
