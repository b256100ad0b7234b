# Voice chat: a voice message recorded, uploaded, downloaded, played, measured and turned to text,
# then a real-time room with microphone, speaker and voice type. Each result feeds the next call.
function Main_0
  str "GME_audio_stop_record"   # nothing is being recorded yet
  null
  int 8
  call Act_2
  pop
  str "GME_init"
  null
  set 1
  str "player9"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "GME_audio_start_record"
  null
  int 8
  call Act_2
  pop
  str "GME_audio_stop_record"
  null
  int 8
  call Act_2
  set 2                          # [record path]
  str "GME_audio_upload"
  load 2
  int 8
  call Act_2
  set 3                          # [file id]
  str "GME_audio_downlaod"
  load 3
  int 8
  call Act_2
  set 2                          # [local path]
  str "GME_audio_play"
  load 2
  int 8
  call Act_2
  pop
  str "GME_audio_stop_play"
  null
  int 8
  call Act_2
  pop
  str "GME_audio_length"
  load 3
  int 8
  call Act_2
  pop
  str "GME_audio_text"
  load 3
  int 8
  call Act_2
  pop
  str "GME_get_speaklevel"
  null
  int 8
  call Act_2
  pop
  str "GME_audio_start_record"
  null
  int 8
  call Act_2
  pop
  str "GME_audio_cancel_record"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_enableRoom"
  null
  set 1
  str "player9"
  append 1
  str "6"
  append 1
  str "0"
  append 1
  str "room-5"
  append 1
  str "1700000000"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "GME_Real_time_openMic"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_openSpeaker"
  null
  int 8
  call Act_2
  pop
  str "GME_setVoiceType"
  null
  set 1
  str "4"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "GME_Real_time_getMicState"
  null
  int 8
  call Act_2
  pop
  str "GME_Get_userState"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_disMic"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_getMicState"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_disSpeaker"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_getSpeakerState"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_exitRoom"
  null
  int 8
  call Act_2
  pop
  str "GME_Real_time_exitRoom"   # already out of the room
  null
  int 8
  call Act_2
  pop
  str "gme done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
