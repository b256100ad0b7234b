# Patch files: the update folder, two patches fetched from the file server (@SERVER@ is the
# server's address, put in by the test), one cut off half-way, one aimed outside the game folder,
# one the server lacks, and the plugin extraction (this build ships no plugin.txt).
function Main_0
  str "GetUpdateDir"
  null
  int 8
  call Act_2
  pop
  str "MicroOutUpdate"
  null
  set 1
  str "patch/extra/hello.txt"
  append 1
  str "patch/extra/more/b.te"
  append 1
  str "@SERVER@"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "MicroOutUpdate"      # the connection drops mid-file
  null
  set 1
  str "patch/extra/cut.bin"
  append 1
  str "@SERVER@"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "MicroOutUpdate"      # outside the game folder
  null
  set 1
  str "patch/../../escape/evil.txt"
  append 1
  str "@SERVER@"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "MicroOutUpdate"      # not on the server
  null
  set 1
  str "patch/extra/none.txt"
  append 1
  str "@SERVER@"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "MicroOutUpdate"      # already installed: nothing to fetch, no restart needed
  null
  set 1
  str "patch/extra/hello.txt"
  append 1
  str "@SERVER@"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "ExtractPlugin"
  null
  set 1
  str "459"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "patch done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
