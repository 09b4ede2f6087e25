/*
 * Text screen that returns a fixed invitation to help translate the app through a web tool; isHTML
 * returns true to flag that text as HTML markup for TextActivity.
 */
package im.delight.birthdays;

import im.delight.birthdays.util.TextActivity;

public class Translate extends TextActivity {
	
	/**
	 * The parts are joined into one constant, and the br tags supply its paragraph breaks.
	 */
	private final static String CONTENT_TEXT = "Thank you for your interest in helping us translate this app to your language.<br /><br />" + "We appreciate your commitment very much and therefore all people who translated a significant part of this application to their language are mentioned in the section about legal information.<br /><br />" + "Now before you can start, it is important to say that translations can only be provided comfortably if you have a large screen and a keyboard. Therefore, please use your desktop computer or laptop at home in order to open the translation tool in your browser.<br /><br />" + "Just navigate your web browser to the following page and you will be able to view and edit the translation for all available languages:<br /><br /><b>www.app-site.example/translate</b><br /><br />" + "Thanks for your support!";
	
	@Override
	public String getContentText() {
		return CONTENT_TEXT;
	}
	
	@Override
	public boolean isHTML() {
		return true;
	}
	
}
