<html>
<body>
<img src="cid:23abc@pc27" alt="">
<p>$DEAR_USER</p>
<p>$SECONDARY_CONFIRM_ACCOUNT_TEXT<br><a href="$URL">$URL</a></p>
<p>$BOTTOM_NOTE</p>
<p>$IGNORE_EMAIL_TEMPLATE</p>
<div id="noreplydiv">$CONFIRM_REPLY_EMAIL</div>
<p>$THANKS<br>$ZOHO_TEAM</p>
<p>$EMAIL_SUBSCRIPTION $ABUSE_COMPLAINT_TEXT</p>
<p>$HOME_LINK<br>$ZOHO_ADDRESS</p>
</body>
</html>
