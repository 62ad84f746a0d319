<html>
<body>
<img src="cid:23abc@pc27" alt="">
<p>$HI_FULLNAME</p>
<p>$CLOSEACCOUNT_MSG</p>
<p>$IAMCLOSE_THANKS</p>
<p>$CLOSE_NOTE_BOTTOM</p>
<p>$THANKS<br>$ZOHO_TEAM</p>
<p>$CLOSE_FOOTER</p>
</body>
</html>
