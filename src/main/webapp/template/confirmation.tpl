<html>
<head><title>$THANKYOU_BYZOHO</title></head>
<body>
<img src="cid:23abc@pc27" alt="">
<p>$HI_FULLNAME</p>
<p>$HELLO_WELCOME $THANKYOU_BYZOHO</p>
<p>$CONFIRM_ACCOUNT_TEXT<br><a href="$URL">$URL</a></p>
<p>$BOTTOM_NOTE</p>
<p>$IGNORE_EMAIL_TEMPLATE</p>
<div id="noreplydiv">$CONFIRM_REPLY_EMAIL</div>
<p>$CHEERS<br>$ZOHO_TEAM</p>
<p>$EMAIL_SUBSCRIPTION $ABUSE_COMPLAINT_TEXT</p>
<p>$HOME_LINK<br>$ZOHO_ADDRESS</p>
</body>
</html>
