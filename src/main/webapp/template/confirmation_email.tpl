<html>
<body>
<img src="cid:23abc@pc27" alt="">
<div id="notify">$NOTIFY</div>
<p>$HI_FULLNAME</p>
<p>$MESSAGE<br><a href="$URL">$URL</a></p>
<p>$BOTTOM_NOTE</p>
<div id="noreplydiv">$SUPPORT_TEXT</div>
<p>$CHEERS<br>$ZOHO_TEAM</p>
<p>$ABUSE_COMPLAINT_TEXT</p>
<p>$HOME_LINK<br>$ZOHO_ADDRESS</p>
</body>
</html>
