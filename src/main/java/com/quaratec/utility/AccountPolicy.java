package com.quaratec.utility;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.quaratec.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates username, email and password input and maps failure reasons to localized messages.
 * Null fields are skipped by the field checks. The constructors turn a null argument into "",
 * which is checked and fails.
 */
public class AccountPolicy {


	/**
	 * Matches the empty string. It only tests characters; length is checked separately.
	 */
	public static final String USERNAME_PATTERN = "^[a-zA-Z0-9_.]*$";
	/**
	 * Same characters as USERNAME_PATTERN plus the 5 to 24 length bounds, so "ab_c" fails on
	 * length and "ab-cd" fails on characters.
	 */
	public static final String USERNAME_TOTAL_PATTERN = "^[a-zA-Z0-9_.]{5,24}$";
	public static final String PASSWORD_NUMBER_PATTERN = "[0-9]";
	public static final String PASSWORD_UPPERCASE_PATTERN = "[A-Z]";
	/**
	 * The lookaheads need at least one digit and one uppercase letter anywhere, with 3 or more
	 * characters: "Ab1" matches, "abc1" does not.
	 */
	public static final String PASSWORD_TOTAL_PATTERN = "^(?=.*[0-9])(?=.*[A-Z]).{3,}$";
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	
	/**
	 * Must stay in step with {5,24} in USERNAME_TOTAL_PATTERN, or the messages will quote bounds
	 * the pattern does not enforce.
	 */
	public static final int USERNAME_MINIMUM_LENGTH = 5;
	private static final int USERNAME_MAXIMUM_LENGTH = 24;
	/**
	 * PASSWORD_TOTAL_PATTERN repeats this 3 as {3,}.
	 */
	public static final int PASSWORD_MINIMUM_LENGTH = 3;
	public static final int PASSWORD_NEW_MINIMUM_LENGTH = 3;
	public static final int EMAIL_MINIMUM_LENGTH = 6;

	/**
	 * Field and reason codes are plain ints with overlapping values, so a reason only has meaning
	 * together with its field type.
	 */
	public static final int TYPE_USERNAME = 0;
	public static final int TYPE_EMAIL = 1;
	public static final int TYPE_PASSWORD = 2;
	
	public static final int REASON_NULL_EMPTY = 0;
	public static final int REASON_TOO_SHORT = 1;
	public static final int REASON_TOO_LONG = 2;
	public static final int REASON_NOT_X = 3;
	public static final int REASON_PW_NUMBER = 4;
	public static final int REASON_PW_UPPERCASE = 5;
	public static final int REASON_PW_OLD_TOO_SHORT = 6;

	/**
	 * Filled only when a Context is given. Otherwise they stay null, and message lookups can
	 * return null instead of "".
	 */
	public String MESSAGE_USERNAME_NULL_EMPTY;
	public String MESSAGE_USERNAME_TOO_SHORT;
	public String MESSAGE_USERNAME_TOO_LONG;
	public String MESSAGE_USERNAME_INVALID;
	public String MESSAGE_USERNAME_MULTIPLE_ERRORS;
	public String MESSAGE_EMAIL_NULL_EMPTY;
	public String MESSAGE_EMAIL_TOO_SHORT;
	public String MESSAGE_EMAIL_INVALID;
	public String MESSAGE_EMAIL_MULTIPLE_ERRORS;
	public String MESSAGE_PASSWORD_NULL_EMPTY;
	public String MESSAGE_PASSWORD_TOO_SHORT;
	public String MESSAGE_PASSWORD_OLD_TOO_SHORT;
	public String MESSAGE_PASSWORD_MISSING_NUMBER;
	public String MESSAGE_PASSWORD_MISSING_UPPERCASE;
	public String MESSAGE_PASSWORD_MISSING_X;
	public String MESSAGE_PASSWORD_MULTIPLE_ERRORS;
	
	private Context mContext;
	
	private int mFieldType;
	private int mReason;
	
	private String mUsername;
	private String mEmail;
	private String mPassword;
	private boolean mSignIn = false;
	
	/**
	 * Email and password stay null here, so getFieldsToCheck and isValid leave them out.
	 */
	public AccountPolicy(Context context, String username)
	{
		mContext = context;
		mUsername = username == null ? "" : username;
	
		setupUsernameMessages();
	}
	
	public AccountPolicy(Context context, String username, String password) {
		mContext = context;
		mUsername = username == null ? "" : username;
		mPassword = password == null ? "" : password;
		
		setupUsernameMessages();
		setupPasswordMessages();
	}
	
	public AccountPolicy(Context context, String username, String email, String password) {
		mContext = context;
		mUsername = username == null ? "" : username;
		mEmail = email == null ? "" : email;
		mPassword = password == null ? "" : password;
		setupAllMessages();
	}

	private void setupPasswordMessages()
	{
		
		if (mContext != null)
		{
			MESSAGE_PASSWORD_NULL_EMPTY = mContext.getString(R.string.policy_message_password_null_empty);
			MESSAGE_PASSWORD_TOO_SHORT = String.format(mContext.getString(R.string.policy_message_password_too_short), PASSWORD_NEW_MINIMUM_LENGTH);
			MESSAGE_PASSWORD_OLD_TOO_SHORT = String.format(mContext.getString(R.string.policy_message_password_old_too_short), PASSWORD_MINIMUM_LENGTH);			
			MESSAGE_PASSWORD_MISSING_NUMBER = mContext.getString(R.string.policy_message_password_missing_number);
			MESSAGE_PASSWORD_MISSING_UPPERCASE = mContext.getString(R.string.policy_message_password_missing_uppercase);
			MESSAGE_PASSWORD_MISSING_X = mContext.getString(R.string.policy_message_password_missing_x);			
			MESSAGE_PASSWORD_MULTIPLE_ERRORS = String.format(mContext.getString(R.string.policy_message_password_multiple_errors), PASSWORD_NEW_MINIMUM_LENGTH);

		}

	}
	
	private void setupUsernameMessages()
	{
		if (mContext != null)
		{
			MESSAGE_USERNAME_NULL_EMPTY = mContext.getString(R.string.policy_message_username_null_empty);
			MESSAGE_USERNAME_TOO_SHORT = String.format( mContext.getString(R.string.policy_message_username_too_short), USERNAME_MINIMUM_LENGTH);
			
			MESSAGE_USERNAME_TOO_LONG = String.format(mContext.getString(R.string.policy_message_username_too_long), USERNAME_MAXIMUM_LENGTH);
			
			MESSAGE_USERNAME_INVALID = mContext.getString(R.string.policy_message_username_invalid);
			
			// The format string takes the minimum first, then the maximum.
			MESSAGE_USERNAME_MULTIPLE_ERRORS = String.format(mContext.getString(R.string.policy_message_username_multiple_errors), 
					USERNAME_MINIMUM_LENGTH,
					USERNAME_MAXIMUM_LENGTH);
		}
	}
	
	private void setupEmailMessages() {
		if (mContext != null) {
			MESSAGE_EMAIL_NULL_EMPTY = mContext.getString(R.string.policy_message_email_null_empty);
			MESSAGE_EMAIL_TOO_SHORT = String.format(mContext.getString(R.string.policy_message_email_too_short), EMAIL_MINIMUM_LENGTH); 
			MESSAGE_EMAIL_INVALID = mContext.getString(R.string.policy_message_email_invalid);
			MESSAGE_EMAIL_MULTIPLE_ERRORS = mContext.getString(R.string.policy_message_email_multiple_errors);
		}
	}
	
	private void setupAllMessages() {
		setupUsernameMessages();
		setupEmailMessages();
		setupPasswordMessages();
	}
	
	public String getMessageToUser() {
		
		// -1 in either field gives "". Unknown codes also come back as "" through getMessage.
		return (mFieldType == -1 || mReason ==-1) ? "" : getMessage(mFieldType, mReason);
	}
	
	/**
	 * An unknown type gives "".
	 */
	public String getMessage(int type, int reason) {
		
		String message = "";
		
		switch(type)
		{
			case TYPE_USERNAME:
				message = getUsernameMessage(reason);
				break;
			case TYPE_EMAIL:
				message = getEmailMessage(reason);
				break;
			case TYPE_PASSWORD:
				message = getPasswordMessage(reason);
				break;
		}
		
		return message;
	};
	
	/**
	 * Null or empty reasons give "". More than one reason gives the field's multiple-errors
	 * message, whichever reasons they are.
	 */
	public String getMessage(int type, ArrayList<Integer> reasons) {
		String message = "";
		
		switch(type)
		{
			case TYPE_USERNAME:
				message = getUsernameMessage(reasons);
				break;
			case TYPE_EMAIL:
				message = getEmailMessage(reasons);
				break;
			case TYPE_PASSWORD:
				message = getPasswordMessage(reasons);
				break;
		}
		
		return message;
	};
	
	/**
	 * Only the listed reasons are mapped; any other code, including REASON_NULL_EMPTY, gives "".
	 */
	private String getPasswordMessage(int reason) {
		
		String message = "";
		
		switch(reason)
		{

			case REASON_TOO_SHORT:
				message = MESSAGE_PASSWORD_TOO_SHORT;
				break;
			case REASON_PW_NUMBER:
				message = MESSAGE_PASSWORD_MISSING_NUMBER;
				break;
			case REASON_PW_UPPERCASE:
				message = MESSAGE_PASSWORD_MISSING_UPPERCASE;
				break;
			case REASON_NOT_X:
				message = MESSAGE_PASSWORD_MISSING_X;
				break;
		}
		
		return message;
		
	}
	
	private String getPasswordMessage(ArrayList<Integer> reasons) {
		String message = "";

		if (reasons == null)
			return message;
		else if (reasons.size() <= 0)
			return message;
		else if (reasons.size() > 1)
			return MESSAGE_PASSWORD_MULTIPLE_ERRORS;
		else
		{
			//validation still assumes an error because the user still needs to work to fix it.
			//we can't assume the next step which will be caught with another call
			switch (reasons.get(0))
			{
				case REASON_NULL_EMPTY:
					return MESSAGE_PASSWORD_NULL_EMPTY;
				case REASON_NOT_X:
					return MESSAGE_PASSWORD_MISSING_X;
				case REASON_TOO_SHORT:
					return MESSAGE_PASSWORD_TOO_SHORT;
				case REASON_PW_NUMBER:
					return MESSAGE_PASSWORD_MISSING_NUMBER;
				case REASON_PW_UPPERCASE:
					return MESSAGE_PASSWORD_MISSING_UPPERCASE;
				case REASON_PW_OLD_TOO_SHORT:
					return MESSAGE_PASSWORD_OLD_TOO_SHORT;
			}
		}
		
		return message;
	}
	
	private String getEmailMessage(int reason) {
		String message = "";
		
		switch(reason)
		{
			case REASON_TOO_SHORT:
				message = MESSAGE_EMAIL_TOO_SHORT;
				break;
			case REASON_NOT_X:
				message = MESSAGE_EMAIL_INVALID;
				break;

		}
		
		return message;
	};
	
	private String getEmailMessage(ArrayList<Integer> reasons) {
		String message = "";

		if (reasons == null)
			return message;
		else if (reasons.size() <= 0)
			return message;
		else if (reasons.size() > 1)
			return MESSAGE_EMAIL_MULTIPLE_ERRORS;
		else
		{
			//validation still assumes an error because the user still needs to work to fix it.
			//we can't assume the next step which will be caught with another call
			switch (reasons.get(0))
			{
				case REASON_NOT_X:
					return MESSAGE_EMAIL_INVALID;
				case REASON_TOO_SHORT:
					return MESSAGE_EMAIL_TOO_SHORT;
			}
		}
		
		return message;
	}
	
	/**
	 * Only length reasons are mapped here. REASON_NULL_EMPTY and REASON_NOT_X give "", unlike the
	 * list form.
	 */
	private String getUsernameMessage(int reason) {
		String message = "";
		
		switch(reason)
		{
			case REASON_TOO_SHORT:
				message = MESSAGE_USERNAME_TOO_SHORT;
				break;
			case REASON_TOO_LONG:
				message = MESSAGE_USERNAME_TOO_LONG;
				break;
		}
		
		return message;
	}
	
	private String getUsernameMessage(ArrayList<Integer> reasons) {
		String message = "";

		if (reasons == null)
			return message;
		else if (reasons.size() <= 0)
			return message;
		else if (reasons.size() > 1)
			return MESSAGE_USERNAME_MULTIPLE_ERRORS;
		else
		{
			//validation still assumes an error because the user still needs to work to fix it.
			//we can't assume the next step which will be caught with another call
			switch (reasons.get(0))
			{
				case REASON_NULL_EMPTY:
					return MESSAGE_USERNAME_NULL_EMPTY;
				case REASON_NOT_X:
					return MESSAGE_USERNAME_INVALID;
				case REASON_TOO_SHORT:
					return MESSAGE_USERNAME_TOO_SHORT;
				case REASON_TOO_LONG:
					return MESSAGE_USERNAME_TOO_LONG;
			}
		}
		
		return message;
	
	}
	
	/**
	 * Null gives false. The pattern is compiled on every call.
	 */
	public static boolean isValidUsername(String username) {
		boolean isValid = false;
		
		if (username != null) {
			Pattern pattern = Pattern.compile(USERNAME_TOTAL_PATTERN);
			Matcher totalMatcher = pattern.matcher(username);
			
			isValid = totalMatcher.matches();
		}
		
		
		return isValid;
	}
	
	/**
	 * 
	 * Validate an input string to determine if it is a valid username
	 * 
	 * @param username
	 * @return
	 * 
	 * <b>Utilized constants</b>
	 * <ul>
	 * <li>USERNAME_TOTAL_PATTERN</li>
	 * <li>USERNAME_MINIMUM_LENGTH</li>
	 * <li>USERNAME_MAXIMUM_LENGTH</li>
	 * <li>USERNAME_PATTERN</li>
	 * </ul>
	 * 
	 */
	public ArrayList<Integer> validateUsername(String username) {
		
		//create an arraylist for any errors.
		//if there are no errors (aka valid username),
		//set the return arraylist to null
		ArrayList<Integer> errorReasons = new ArrayList<Integer>();
		
		// Only null yields REASON_NULL_EMPTY. "" fails the total pattern and is reported as
		// REASON_TOO_SHORT.
		if (username != null) {
			Pattern pattern = Pattern.compile(USERNAME_TOTAL_PATTERN);
			Matcher totalMatcher = pattern.matcher(username);
			
			if (totalMatcher.matches())
			{
				//Valid username - need to update return to 
				//null so that we know all is good!
				errorReasons = null;
			}
			else
			{	
				//now we check to see what is wrong with the username
				
				//Less than 5 characters? Length Error
				if (username.length() < USERNAME_MINIMUM_LENGTH)
					errorReasons.add(REASON_TOO_SHORT);
				
				//More than 24 characters? Length Error
				if (username.length() > USERNAME_MAXIMUM_LENGTH)
					errorReasons.add(REASON_TOO_LONG);
				
				//Contains something other than alphanumeric or the . and _ ? Contains by themselves are ok.
				Pattern patternCharacters = Pattern.compile(USERNAME_PATTERN);
				// Checked independently of length, so "ab!" reports both TOO_SHORT and NOT_X, and
				// the list form then shows the multiple-errors message.
				Matcher matcher = patternCharacters.matcher(username);

				if (!matcher.matches())
					errorReasons.add(REASON_NOT_X);
							
				//If nothing has been added to the errorReasons list, return null, there simply cannot be an issue
				//that is not captured
				if (errorReasons.size() <= 0)
					errorReasons = null;
			}
		}
		else
		{
			//username is null
			errorReasons.add(REASON_NULL_EMPTY);
		}
		
		// Null means valid. A non-null list here always holds at least one reason.
		return errorReasons;
	}
	
	public static boolean isValidEmail(String email) {
		
		boolean isValid = false;
		
		if (email != null)
		{
			
			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			Matcher totalMatcher = pattern.matcher(email);
			
			isValid = totalMatcher.matches();
			
		}
		
		return isValid;
	}
	
	/**
	 * 
	 * Validate an input string to determine if it is a valid email address
	 * 
	 * @param email
	 * @return
	 * 
	 * <b>Utilized constants</b>
	 * <ul>
	 * <li>EMAIL_PATTERN</li>
	 * <li>REASON_NULL_EMPTY</li>
	 * <li>REASON_TOO_SHORT</li>
	 * <li>USERNAME_PATTERN</li>
	 * </ul>
	 * 
	 */
	public ArrayList<Integer> validateEmail(String email) {
		
		//create an arraylist for any errors.
		//if there are no errors (aka valid email),
		//set the return arraylist to null
		ArrayList<Integer> errorReasons = new ArrayList<Integer>();
		
		// Only null yields REASON_NULL_EMPTY. A null result means no reason was recorded.
		if (email!= null) {
			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			Matcher totalMatcher = pattern.matcher(email);
			
			if (totalMatcher.matches())
			{
				//Valid email - need to update return to 
				//null so that we know all is good!
				errorReasons = null;
			}
			else
			{	
				//now we check to see what is wrong with the email
				
				//Less than 6 characters? Length Error
				if (email.length() < EMAIL_MINIMUM_LENGTH)
					errorReasons.add(REASON_TOO_SHORT);
								
				//Contains something other than alphanumeric or the . and _ ? Contains by themselves are ok.
				Pattern patternCharacters = Pattern.compile(USERNAME_PATTERN);
				Matcher matcher = patternCharacters.matcher(email);

				if (!matcher.matches() || errorReasons.isEmpty())
					errorReasons.add(REASON_NOT_X);
							
				//If nothing has been added to the errorReasons list, return null, there simply cannot be an issue
				//that is not captured
				if (errorReasons.size() <= 0)
					errorReasons = null;
			}
		}
		else
		{
			//email is null
			errorReasons.add(REASON_NULL_EMPTY);
		}
		
		return errorReasons;
	}
	/**
	 * 
	 * Validate an input string to determine if it is a valid new password
	 * 
	 * @param password
	 * @return
	 * 
	 */
	public static boolean isValidNewPassword(String password) {
		// Applies the digit-and-uppercase pattern, unlike isValidPassword, which checks only
		// length. Null gives false.
		boolean isValid = false;
		
		if (password != null)
		{
			Pattern pattern = Pattern.compile(PASSWORD_TOTAL_PATTERN);
			Matcher totalMatcher = pattern.matcher(password);
			
			isValid = totalMatcher.matches();
		}
		
		return isValid;
	}
	
	/**
	 * Sign-in rule: 3 or more characters of any kind. Null and "" fail.
	 */
	public static boolean isValidPassword(String password) {
		return password != null && password.length() >= AccountPolicy.PASSWORD_MINIMUM_LENGTH;
	}
	
	/**
	 * SIGN UP
	 * Validate an input string to determine if it is a valid password
	 * 
	 * @param password
	 * @return
	 * 
	 * <b>Utilized constants</b>
	 * <ul>
	 * <li>PASSWORD_TOTAL_PATTERN</li>
	 * <li>REASON_NULL_EMPTY</li>
	 * <li>REASON_TOO_SHORT</li>
	 * <li>PASSWORD_MINIMUM_LENGTH</li>
	 * </ul>
	 * 
	 */
	public ArrayList<Integer> validateSignUpPassword(String password) {
		
		//create an arraylist for any errors.
		//if there are no errors (aka valid password),
		//set the return arraylist to null
		ArrayList<Integer> errorReasons = new ArrayList<Integer>();
		
		// Only null yields REASON_NULL_EMPTY. "" fails the pattern and is reported with
		// REASON_TOO_SHORT among its reasons.
		if (password != null) {
			Pattern pattern = Pattern.compile(PASSWORD_TOTAL_PATTERN);
			Matcher totalMatcher = pattern.matcher(password);
			
			if (totalMatcher.matches())
			{
				//Valid password - need to update return to 
				//null so that we know all is good!
				errorReasons = null;
			}
			else
			{	

				//now we check to see what is wrong with the password
				if (password.length() < PASSWORD_MINIMUM_LENGTH)
					errorReasons.add(REASON_TOO_SHORT);

				if (!Pattern.compile(PASSWORD_NUMBER_PATTERN).matcher(password).find())
					errorReasons.add(REASON_PW_NUMBER);

				if (!Pattern.compile(PASSWORD_UPPERCASE_PATTERN).matcher(password).find())
					errorReasons.add(REASON_PW_UPPERCASE);
												
				//If nothing has been added to the errorReasons list, return null
				if (errorReasons.size() <= 0)
					errorReasons = null;
			}
		}
		else
		{
			//password is null
			errorReasons.add(REASON_NULL_EMPTY);
		}
		
		return errorReasons;
	}
	
	/**
	 * SIGN IN
	 * Validate an input string to determine if it is a valid password
	 * 
	 * @param password
	 * @return
	 * 
	 * <b>Utilized constants</b>
	 * <ul>
	 * <li>PASSWORD_MINIMUM_LENGTH</li>
	 * <li>REASON_NULL_EMPTY</li>
	 * <li>REASON_PW_OLD_TOO_SHORT</li>
	 * </ul>
	 * 
	 */
	public ArrayList<Integer> validateSignInPassword(String password) {
		
		//create an arraylist for any errors.
		//if there are no errors (aka valid password),
		//set the return arraylist to null
		ArrayList<Integer> errorReasons = new ArrayList<Integer>();
		
		if (password!= null) {
			
			// Length only: "ab" gives REASON_PW_OLD_TOO_SHORT, "abc" gives null.
			if (password.length() < PASSWORD_MINIMUM_LENGTH)
				errorReasons.add(REASON_PW_OLD_TOO_SHORT);

			//If nothing has been added to the errorReasons list, return null, there simply cannot be an issue
			//that is not captured
			if (errorReasons.size() <= 0)
				errorReasons = null;
		}
		else
		{
			//password is null
			errorReasons.add(REASON_NULL_EMPTY);
		}
		
		return errorReasons;
	}
	
	/**
	 * Collects messages for the username, then the email, then the password. Returns "" when none
	 * apply.
	 */
	public String getErrorMessage() {
		
		StringBuilder errorReason = new StringBuilder();
		String usernameErrorReason = getMessage(TYPE_USERNAME, validateUsername(mUsername));
		if (!TextUtils.isEmpty(usernameErrorReason)) {
			errorReason.append(usernameErrorReason);
		}
		
		// For a null mEmail, validateEmail gives REASON_NULL_EMPTY, which the email list lookup
		// maps to "". A null email is not checked, as in isValid.
		String emailErrorReason = getMessage(TYPE_EMAIL, validateEmail(mEmail));
		if (!TextUtils.isEmpty(emailErrorReason)) {
			if (errorReason.length() > 0) {
				errorReason.append("\n\n");
			}
			errorReason.append(emailErrorReason);
		} else if (mEmail != null && !isValidEmail(mEmail)) {
			// Needs a non-null Context, because getString is called on mContext directly.
			if (errorReason.length() > 0) {
				errorReason.append("\n\n");
			}
			errorReason.append(mContext.getString(R.string.error_invalid_email));
		}
		
		// Judged by the sign-in length rule whatever mSignIn is set to.
		String passwordErrorReason = getMessage(TYPE_PASSWORD, validateSignInPassword(mPassword));
		if (!TextUtils.isEmpty(passwordErrorReason)) {
			if (errorReason.length() > 0) {
				errorReason.append("\n\n");
			}
			errorReason.append(passwordErrorReason);
		}
		 
		
		return errorReason.toString();
	}
	
	private boolean isSignIn() 
	{
		return mSignIn;
	}
	
	/**
	 * The same as passing false, so the account-limit check is skipped.
	 */
	public boolean isValid(Activity activity) 
	{
		return isValid(activity, false);
	}
	
	/**
	 * Checks if the password, username and/or email conforms to the
	 * account policy.
	 * 
	 * When creating a user, it also checks whether another account may be created.
	 * @return
	 */
	public boolean isValid(Activity activity, boolean creatingUser) {
		
		
		// Null fields are skipped, and the password is checked by length only. Each failure
		// returns early, so the account-limit check runs only when creatingUser is true and every
		// set field has passed.
		boolean policyResults = true;
				
		//We need to ask each piece to be valid
		//if we get any invalid piece of information, we
		//return false
		
		if (mUsername != null)
		{
			policyResults = AccountPolicy.isValidUsername(mUsername);
			if (!policyResults)
				return false;
		}
		if (mEmail != null) {
			policyResults = AccountPolicy.isValidEmail(mEmail);
			if (!policyResults)
				return false;
		}
		
		if (mPassword != null)
		{
			policyResults = AccountPolicy.isValidPassword(mPassword);
			if (!policyResults)
				return false;
		}
		
		//if none of these are false, then we are valid!
		//checks limit here
		policyResults = (!creatingUser || Utils.getUserCreationManager().canCreateAnotherAccount()) ? true : false;
		
		return policyResults;
	}
	
	/**
	 * Takes in an array of int's that represent what fields you want to check.
	 * @param fieldsToCheck
	 * @return array of int's that represent the fields that were invalid.
	 */
	
	public ArrayList<Integer> getInvalidFields(ArrayList<Integer> fieldsToCheck) {
		// Results keep the order of the input. A repeated field code adds its entry again, and
		// unknown codes are ignored.
		ArrayList<Integer> invalidFields;
		invalidFields = new ArrayList<Integer>();
		
		//Pass null to have it fetch the fields (aka fetching ALL fields!)
		if (fieldsToCheck == null)
		{
			// Null means every non-null field, in the order username, password, email.
			fieldsToCheck = getFieldsToCheck();
		}
		
		for (int field: fieldsToCheck)
		{
			switch (field)
			{
				case TYPE_USERNAME: 
					if (!isValidUsername(mUsername))
					{
						invalidFields.add(TYPE_USERNAME);
					}
					break;
					
				case TYPE_EMAIL: 
					if (!isValidEmail(mEmail))
					{
						invalidFields.add(TYPE_EMAIL);
					}
					break;
					
				case TYPE_PASSWORD: 
					
					// mSignIn selects the rule: length only at sign-in, otherwise the
					// digit-and-uppercase pattern.
					if (isSignIn()) {
						if (!isValidPassword(mPassword)) {
							invalidFields.add(TYPE_PASSWORD);
						}
					} else {
						if (!isValidNewPassword(mPassword))
						{
							invalidFields.add(TYPE_PASSWORD);
						}
					}
					break;				
			}
		}
		
		
		return invalidFields;
	}
	
	/**
	 * Performs the same checks as passing null to the list form.
	 */
	public ArrayList<Integer> getInvalidFields() {
		ArrayList<Integer> invalidFields;
		invalidFields = new ArrayList<Integer>();
		
		//fetch all fields that are set
		ArrayList<Integer> fieldsToCheck = getFieldsToCheck();
		
		for (int field: fieldsToCheck)
		{
			switch (field)
			{
				case TYPE_USERNAME: 
					if (!isValidUsername(mUsername))
					{
						invalidFields.add(TYPE_USERNAME);
					}
					break;
				case TYPE_EMAIL: 
					if (!isValidEmail(mEmail))
					{
						invalidFields.add(TYPE_EMAIL);
					}
					break;
				case TYPE_PASSWORD: 
					
					if (isSignIn()) {
						if (!isValidPassword(mPassword)) {
							invalidFields.add(TYPE_PASSWORD);
						}
					} else {
						if (!isValidNewPassword(mPassword))
						{
							invalidFields.add(TYPE_PASSWORD);
						}
					}
					break;	
				}
		}
		
		return invalidFields;
	}
	
	/**
	 * Changes the left drawable of each given EditText to its error state
	 * @param editTexts
	 */
	public void showErrorStateOnInvalidFields(ArrayList<EditText> editTexts)
	{
		for (EditText editText: editTexts)
		{
			// Index 0 is the left drawable, which is null when none is set. The list itself must
			// be non-null.
			Utils.drawableToError(mContext, editText.getCompoundDrawables()[0]);
		}
	}
	
	/**
	 * Order is username, password, email. "" counts as set.
	 */
	private ArrayList<Integer> getFieldsToCheck()
	{
		ArrayList<Integer> fieldsToCheck = new ArrayList<Integer>();
		

		if (mUsername != null)
			fieldsToCheck.add(TYPE_USERNAME);
		if (mPassword != null)
			fieldsToCheck.add(TYPE_PASSWORD);
		if (mEmail != null)
			fieldsToCheck.add(TYPE_EMAIL);
		
		return fieldsToCheck;
	}
	
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Passing null removes the field from getFieldsToCheck and isValid. The same applies to the
	 * other setters.
	 */
	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	/**
	 * 
	 * @param fieldType - A constant representing which field the reason came from
	 * @return
	 */
	public AccountPolicy setFieldType(int fieldType) {
		// Paired with setReason for getMessageToUser. Returns this for chaining.
		this.mFieldType = fieldType;
		return this;
	}
	/**
	 * 
	 * @param reason - A constant representing the reason
	 */
	public AccountPolicy setReason(int reason) {
		this.mReason = reason;
		return this;
	}
	
	public void setSignIn(boolean isSignIn) {
		// Defaults to false, so password checks use the new-password pattern until this is set.
		this.mSignIn = isSignIn;
	}
	
}
