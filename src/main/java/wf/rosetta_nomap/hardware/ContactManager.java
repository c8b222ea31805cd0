/*
 * Creates a contact through the Contacts.People provider: a person row with the name, then, only
 * for non-empty values, a mobile phone row and a home email contact method under that person's
 * URI. The new person URI is returned to the caller.
 */
package wf.rosetta_nomap.hardware;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Contacts;

import wf.rosetta_nomap.utils.Logging;

public class ContactManager
{
	public static String ACTION_ADD = "add";
	//uri parameters
	public static String PARAMETER_NAME = "name";
	public static String PARAMETER_PHONE = "phone";
	public static String PARAMETER_BIRTHDAY = "birthday";
	public static String PARAMETER_EMAIL = "email";
	
	public static Uri addContact(Context context,String name,String phone,String email,String birthday){
		 Logging.d("D","Add contact:"+name);
		ContentValues values=new ContentValues();
		values.put(Contacts.People.NAME, name);
		
		// This person URI is the parent path for the phone and email rows below.
		Uri personUri = context.getContentResolver().insert(Contacts.People.CONTENT_URI, values);
		if(phone!=null && phone.length()>0){
        Uri phoneUri = Uri.withAppendedPath(personUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        // One ContentValues is reused, so it is cleared before each new row.
        values.clear();
        values.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);
        values.put(Contacts.People.Phones.NUMBER, phone);
        context.getContentResolver().insert( phoneUri, values);
		}
        Uri methodUri = null;
        if(email!=null && email.length()>0){
        methodUri = Uri.withAppendedPath( personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        values.clear();
        values.put( Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
        values.put( Contacts.ContactMethodsColumns.DATA, email);
        values.put( Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.TYPE_HOME);
        context.getContentResolver().insert( methodUri, values);
        }
        
        return personUri;
		
	}
}
