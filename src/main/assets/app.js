var t=document.getElementById('appThread');if(t)t.scrollTop=t.scrollHeight
