package com.adventnet.zoho;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.InlineImage;
import com.zoho.accounts.mail.MailContent;
import com.zoho.photo.servlet.DownloadPhoto;
import com.zoho.resource.CodecUtil;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.activation.FileDataSource;

import org.apache.tika.io.IOUtils;

/**
 * Single background consumer that drains a shared static queue and hands each entry to the
 * accounts mail sender. Callers only enqueue, so they never learn whether delivery succeeded.
 */
public class SendMail extends Thread
{
    static final Logger LOGGER = Logger.getLogger(SendMail.class.getName());
    static SendMail sendMail=null;
    private static LinkedBlockingQueue<Object> sendMailQueue = new LinkedBlockingQueue<>();
    public static String logo_path = Util.getServerHome()+File.separator+".."+File.separator+"images"+File.separator+"tpl_logo.gif";
    public static String qrCodePath = Util.getServerHome()+File.separator+".."+File.separator+"images"+File.separator+"qrcode.gif";
    public static boolean isIP(String ip) {
        Pattern p = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
        return p.matcher(ip).matches();
    }
    /**
     * Do mail sending by calling a thread execute the mail sending and exits. Limitations are,unable to control process and the
     * end-user(Developer) who uses this won't be able to know whether mail got succeeded or not! These are simply ones with the too
     * easy way of sending mails.
     * @param from
     *            (Email address of the sender)
     * @param to
     *            (Email address of the receiver)
     * @param subject
     *            (Subject of the mail)
     * @param message
     *            (The content of the mail)
     */
    public static void DO( String from, String to, String subject, String message, String encoding)
    {
    	DO(from, to, subject, message, null, encoding, false, null, null);
    }
    
    /**
     * Do mail sending by calling a thread execute the mail sending and exits. Limitations are,unable to control process and the
     * end-user(Developer) who uses this won't be able to know whether mail got succeeded or not! These are simply ones with the too
     * easy way of sending mails.
     * @param from
     *            (Email address of the sender)
     * @param to
     *            (Email address of the receiver)
     * @param subject
     *            (Subject of the mail)
     * @param message
     *            (The content of the mail)
     * @param plainTxt
     *            (The plaintext of the mail)
     * @param mailType
     *            (Defines the type of the email being sent)
     */
    public static void DO(String from, String to, String subject, String message, String plainTxt, String encoding, boolean isLogo, String mailType, String accountType)
    {    	
    	// In read-only mode nothing is queued and the consumer thread is not started.
    	if(com.adventnet.iam.internal.Util.isReadOnlyMode()){
    		return;
    	}
        String currentUserZuid = IAMUtil.getCurrentUser()!= null ? String.valueOf(IAMUtil.getCurrentUser().getZUID()) : null;
        try
        {
            // The null check and start are synchronized, so only one consumer is ever started.
            synchronized(SendMail.class)
            {
                if(sendMail==null)
                {
                	sendMail = new SendMail();
                	sendMail.start();
                }
            }
        	MailContent mailCon = new MailContent(from, to, subject, message, plainTxt, from, mailType, "system", accountType, encoding, currentUserZuid, null, null);
        	if(isLogo) {
        		boolean isPartnerLogoExists = false;
    			PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        		if(partnerAccount != null) {
        			VO partnerConfig = partnerAccount.getConfigurations();
        			String partneremailConfig = partnerConfig != null ? partnerConfig.getProperty("iam.mail.from.emailid") : null;
        			from = partneremailConfig != null ? partneremailConfig : from;
        			mailCon = new MailContent(from, to, subject, message, plainTxt, from, mailType, "system", accountType, encoding, currentUserZuid, null, null);
        			isPartnerLogoExists = PartnerAccountUtil.isPartnerLogoExists(partnerAccount.getPartnerID());
        		}
        		byte[] logo = null;
        		if(isPartnerLogoExists) {
        			logo = DownloadPhoto.download(new PhotoUtil.PhotoRequestInfo(String.valueOf(partnerAccount.getPartnerID()), PhotoUtil.Type.ACCOUNT, PhotoUtil.Size.THUMBNAIL));
        			if(logo != null) {
        				// The partner photo and the default logo share the same content id, so a
        				// mail template can reference either one the same way.
        				InlineImage im = new InlineImage("23abc@pc27", CodecUtil.BASE64_ENCODE(logo),"image/jpeg", "partner");
        		        mailCon.setInlineImages(im);
        			}
        		}
        		else {
        			// When the file is absent, the mail goes out with no inline image and no error
        			// is raised.
        			FileDataSource logoFile = new FileDataSource(logo_path);
	        		if(logoFile.getFile().exists()) {
	        			try(InputStream logoStream = logoFile.getInputStream()) {
	        				logo = IOUtils.toByteArray(logoStream);
	        			}
	        			InlineImage im = new InlineImage("23abc@pc27", CodecUtil.BASE64_ENCODE(logo),"image/gif", "logo");
	        	        mailCon.setInlineImages(im);
	        		}
        		}
        	}
            // The queue is unbounded, so offer returns false only in the unusual case the queue
            // cannot accept more. A rejected mail is logged and dropped, never retried.
            if(!sendMailQueue.offer(mailCon)) {
            	LOGGER.log(Level.INFO, "Error in mail queue for the message  to {0}", to);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,"Exception while constructing the mail details",e);
        }
    }
    @Override
    public void run()
    {
    	// The loop never exits. A failure on one mail is logged and the thread moves on to the
    	// next entry.
    	while(true)
        {
            try
            {
            	Object obj = sendMailQueue.take();
            	if(obj instanceof MailContent) {
            		MailContent mailCon = (MailContent) obj;
                	AccountsSetup.getInstance().sendMail(mailCon);
            	}
                else {
                	LOGGER.log(Level.WARNING,"Unable to send email since invalid type Obj {0}", obj);
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.WARNING,"Unable to send email ",e);
            }
        }
    }
    public static long getQueueSize() 
    {
        return sendMailQueue.size();
    }
}
