/*
 * Runs a multi-step invite flow in one fragment container: an instruction screen, a contact
 * picker, a points counter and social share screens. Two shared buttons change meaning with
 * currentTag, which replaceFragment and the comeback methods set and onClick and onBackPressed
 * switch on. Chosen contacts are split into phones and mails queues and messaged one at a time
 * through external SMS or email apps. onStop marks which queue was handed off, and
 * onActivityResult then adds points, saves a Referral object to Parse and drops the head of that
 * queue. A config fetch fills the header image.
 */
package com.quaratec.tutorial;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.Utils;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments reach it through its public methods updateCounter, saveReferral and
 * navigateToCounterScreenFromSocialShare.
 */
public class ShareAppActivity extends AppCompatActivity implements View.OnClickListener {

    public static final boolean DEBUG_METHOD_CALLS = true, DEBUG_THIS = true;
    public static final String CLASS_NAME = ShareAppActivity.class.getSimpleName();

    private TextView btnNo, btnYes;
    private ImageView headerImage;
    /**
     * Request codes that let onActivityResult tell a returning SMS app from a returning email app.
     */
    private final int REQUEST_SEND_SMS = 123;
    private final int REQUEST_SEND_MAILS = 456;
    /**
     * Recipient queues: the head of each list is the recipient of the message in progress, and
     * onActivityResult removes it once that send is counted.
     */
    private List<String> mails = new ArrayList<>();
    private List<String> phones = new ArrayList<>();
    /**
     * Set in onStop when an external app covers this activity, so a send is only credited after
     * the user actually left for the other app.
     */
    private boolean isAfterOnStopSMS, isAfterOnStopEMAIL;
    private Handler handler = new Handler();
    /**
     * Running point total shown by CounterFragment; it starts at zero and only grows.
     */
    private int entries = 0;

    /**
     * Points per completed send. For example, two SMS and one email give 5 + 5 + 3 = 13 entries.
     */
    private final int SMS_POINT = 5, EMAIL_POINT = 3, SOCIAL_POINT = 1;

    private ParseFile imageFile;
    private String currentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = FontUtil.inflate(getLayoutInflater(), R.layout.tutorial_new_activity, null);

        setContentView(view);

        Utils.trackThisActivityWithGA(this);

        btnNo = (TextView) findViewById(R.id.tutorial_no_button);
        btnYes = (TextView) findViewById(R.id.tutorial_yes_button);

        btnNo.setOnClickListener(this);
        btnYes.setOnClickListener(this);

        headerImage = (ImageView) findViewById(R.id.imageView12);

        // The image fetch runs in the background, while the instruction fragment is placed at once
        // and becomes the first back stack entry.
        getInviteHeaderImageUrl();
        replaceInviteFriendsInstruction();
    }

    private void getInviteHeaderImageUrl(){

        // The callback fires later, so the activity may already be finishing by then; errors leave
        // the header image unchanged.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e == null) {
                    imageFile = config.getParseFile("giveAwayImage");
                    if (DEBUG_METHOD_CALLS)
                        Dlog.d(CLASS_NAME + " .getInviteHeaderImageUrl()", imageFile.getUrl(), DEBUG_THIS);

                    // Glide refuses to load for a screen that is already gone.
                    if (!isFinishing())
                        Glide.with(ShareAppActivity.this).load(imageFile.getUrl()).into(headerImage);
                }
            }
        });
    }

    private void replaceInviteFriendsInstruction(){

        InviteFriendsInstructionFragment inviteFriendsInstructionFragment = new InviteFriendsInstructionFragment();
        replaceFragment(inviteFriendsInstructionFragment, "InviteFriendsInstructionFragment");
    }

    /**
     * The tag comes from ContactsListFragment.CLASS_NAME, but onClick and onBackPressed compare
     * currentTag with the literal "ContactsListFragment", so the two must stay equal.
     */
    private void replaceFriendsListFragment(){

        ContactsListFragment contactsListFragment = new ContactsListFragment();
        replaceFragment(contactsListFragment, ContactsListFragment.CLASS_NAME);

        btnYes.setText("invite");
        btnNo.setText("skip");
    }

    private void replaceCounterFragment(){

        // Built with the current total, so the counter screen opens showing points already earned.
        CounterFragment counterFragment = CounterFragment.getInstance(entries);
        replaceFragment(counterFragment, "CounterFragment");

        btnYes.setText("next");
        btnNo.setVisibility(View.GONE);
    }

    private void replaceSocialShareFragment(){

        SocialShareFragment socialShareFragment = new SocialShareFragment();
        replaceFragment(socialShareFragment, "SocialShareFragment");

        btnYes.setText("skip");
        btnNo.setText("back");
    }

    /**
     * whatNext is passed through to SocialShareFragment.getInstance, so the share screen can be
     * opened for a chosen network.
     */
    private void replaceSocialShareFragment(String whatNext){
        SocialShareFragment socialShareFragment = SocialShareFragment.getInstance(whatNext);
        replaceFragment(socialShareFragment, "SocialShareFragment");

        btnYes.setText("skip");
        btnNo.setText("back");
    }

    private void replaceSocialShareFragmentAfterContactList(){

        SocialShareFragment socialShareFragment = new SocialShareFragment();
        // The tag joins "SocialShareFragmentafter" with ContactsListFragment.CLASS_NAME and must
        // match the literal "SocialShareFragmentafterContactsListFragment" used in onClick and
        // onBackPressed.
        replaceFragment(socialShareFragment, "SocialShareFragmentafter" + ContactsListFragment.CLASS_NAME);

        btnYes.setText("skip");
        btnNo.setText("back");
    }

    /**
     * Every screen change goes through here, so currentTag always names the latest replaced
     * fragment, unless a comeback method overwrites it after a pop.
     */
    private void replaceFragment(Fragment fragment, String tag){
        Utils.trackThisFragmentWithGA(this, fragment);

        currentTag = tag;

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(currentTag)
                .commit();

        // Running the commit at once makes the new fragment visible to findFragmentById right
        // away, which updateCounterFragment and the remove methods need.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void inviteFriends(){
        if(DEBUG_METHOD_CALLS)
            Dlog.d(CLASS_NAME + " .inviteFriends()", "invite Friends", DEBUG_THIS);

        Utils.trackThisEventWithGA(this,
                getString(R.string.ga_category_tutorial_activity_flow),
                getString(R.string.ga_action_click),
                getString(R.string.ga_label_invite));

        // The cast needs the contact list to be the fragment shown, which the tags routing here
        // ("ContactsListFragment", "afterCounterFragment") imply.
        ContactsListFragment contactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        List<ContactsListFragment.Contact> contacts = contactsListFragment.getSelectedContacts();

        // The queues are rebuilt from the current selection, discarding anything left from an
        // earlier round.
        mails = new ArrayList<>();
        phones = new ArrayList<>();
        for(ContactsListFragment.Contact contact : contacts){
            if(contact.isSelected()){
                if(contact.getPhone() != null)
                    phones.add(contact.getPhone());

                // The phone was added just above, so a contact with both a phone and an email
                // lands only in phones and is reached by SMS; only contacts without a phone go
                // into mails.
                if((contact.getEmail() != null)){
                    if(contact.getPhone() != null){
                        if(!phones.contains(contact.getPhone()))
                            mails.add(contact.getEmail());
                    }else {
                        mails.add(contact.getEmail());
                    }
                }
            }
        }

        if(mails.size() == 0 & phones.size() == 0){
            Toast.makeText(this, "You need to invite at least one person to use this button!", Toast.LENGTH_SHORT).show();
        }else {

            // Only the first recipient is contacted here, SMS before email; later ones are sent
            // one per "next" tap through doInvitationStuff.
            if(phones.size() > 0)
                sendSMS(phones.get(0));
            else
                sendEmail(mails.get(0));

            // The counter screen is pushed right after the external app is launched, so it is the
            // current fragment when onActivityResult calls updateCounterFragment.
            replaceCounterFragment();
        }

    }

    private void sendEmail(String mail){

        Intent testIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The "message/rfc822" type asks Android to offer email apps for this share.
        testIntent.setType("message/rfc822");
        testIntent.putExtra(Intent.EXTRA_TEXT, getBodyText());
        testIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        testIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});

        try {
            startActivityForResult(testIntent, REQUEST_SEND_MAILS);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            // Dropped, so the next tap moves on to the following recipient.
            mails.remove(mail);
        }
    }

    private void sendSMS(String phone) {

        String message = getBodyText();

        // The "smsto:" scheme with ACTION_SENDTO opens a messaging app addressed to this number,
        // with the text prefilled from "sms_body".
        Uri sendSmsTo = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, sendSmsTo);
        intent.putExtra("sms_body", message);

        try {
            startActivityForResult(intent, REQUEST_SEND_SMS);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
            // Dropped, so the next tap moves on to the following recipient.
            phones.remove(phone);
        }
    }

    private String getBodyText() {
        // The invite template and the web app link are joined first, and the result is used as the
        // format string with the current user's username as its argument.
        return String
                .format(
                        getString(R.string.fragment_settings_invite_friends_mail_body)
                                + " "
                                + ParseSwitches
                                .getWebAppLink(this),
                        ParseUser.getCurrentUser().getUsername());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Dlog.d(CLASS_NAME + ".onActivityResult()", "CALLED", DEBUG_THIS);

        // Keeps the keyboard hidden when the user returns from the messaging or email app.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (requestCode == REQUEST_SEND_SMS) {
            // Without the onStop flag the result is not counted and falls through to super, so
            // backing out before the other app hid this activity earns nothing.
            if (isAfterOnStopSMS) {
                isAfterOnStopSMS = false;
                entries += SMS_POINT;
                updateCounterFragment(entries);
                // Guarded because the queue may have been cleared by comebackToContactList, in
                // which case points are still added but no referral is saved.
                if(phones.size() > 0){
                    saveReferral(Method.SMS, phones.get(0));
                    phones.remove(0);
                }
                return;
            }
        } else if (requestCode == REQUEST_SEND_MAILS) {
            if (isAfterOnStopEMAIL) {
                isAfterOnStopEMAIL = false;
                entries += EMAIL_POINT;
                updateCounterFragment(entries);
                if(mails.size() > 0){
                    saveReferral(Method.EMAIL, mails.get(0));
                    mails.remove(0);
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both remove methods cast the current fragment, so they may only run once the contact list is
     * showing again.
     */
    private void removeSelectedPhoneContacts(){
        ContactsListFragment contactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        contactsListFragment.removeSelectedPhoneContacts();
    }

    private void removeSelectedMailContacts(){
        ContactsListFragment contactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        contactsListFragment.removeSelectedMailContacts();
    }

    private void goBackToHome(){
        CoPhotoApplication.gotoHome(this, true);
        finish();
    }

    private void updateCounterFragment(int points){
        // Needs the counter fragment to be current, which replaceCounterFragment ensures before
        // any send result can arrive.
        CounterFragment counterFragment = (CounterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        counterFragment.updateCounter(points);
    }

    /**
     * Adds to the total without refreshing the counter screen, unlike updateCounterFragment.
     */
    public void updateCounter(int points){
        entries += points;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only one flag is raised per stop, SMS first while phones has entries, matching the order
        // in which inviteFriends and doInvitationStuff send. Once the SMS flag is set, a later
        // stop with phones left sets nothing new.
        if(phones.size() > 0 & !isAfterOnStopSMS)
            isAfterOnStopSMS = true;
        else if(mails.size() > 0 & !isAfterOnStopEMAIL)
            isAfterOnStopEMAIL = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(DEBUG_THIS)
            Dlog.d(CLASS_NAME + " .onClick()", "currentTag = " + currentTag, DEBUG_THIS);

        switch (id){
            case R.id.tutorial_no_button:{
                // Routing is by currentTag, so a tag set anywhere must match one of these literals
                // or the tap does nothing.
                switch (currentTag){
                    case "InviteFriendsInstructionFragment":{
                        replaceSocialShareFragment();
                        break;
                    }

                    case "SocialShareFragment":{
                        comebackToInstructionsFragmentFromSocialShare();
                        break;
                    }

                    case "ContactsListFragment":{
                        replaceSocialShareFragmentAfterContactList();
                        break;
                    }

                    // "afterCounterFragment" marks the contact list shown again after a round of
                    // sends, where "no" reads "done" and moves on to social sharing.
                    case "afterCounterFragment":{
                        replaceSocialShareFragmentAfterContactList();
                        break;
                    }

                    case "SocialShareFragmentafterContactsListFragment":{
                        comebackToContactListFromSocialShare();
                        break;
                    }

                    // This is the "Skip" button shown by navigateToCounterScreenFromSocialShare,
                    // which leaves the flow.
                    case "CounterFragmentafterSocialShareFragment":{
                        goBackToHome();
                        break;
                    }
                }
                break;
            }

            case R.id.tutorial_yes_button:{

                switch (currentTag){
                    case "InviteFriendsInstructionFragment":{
                        replaceFriendsListFragment();
                        break;
                    }

                    // On the counter screen "next" sends to the next queued recipient, or returns
                    // to the contacts once both queues are empty.
                    case "CounterFragment":{
                        doInvitationStuff();
                        break;
                    }

                    case "ContactsListFragment":
                    case "afterCounterFragment":{
                        inviteFriends();
                        break;
                    }

                    case "SocialShareFragment":{
                        goBackToHome();
                        break;
                    }

                    case "SocialShareFragmentafterContactsListFragment":{
                        goBackToHome();
                        break;
                    }

                    case "CounterFragmentafterSocialShareFragment":{
                        Dlog.d(CLASS_NAME + " .tutorial_yes_button.onClick()", "text = " + ((TextView) v).getText(), DEBUG_THIS);

                        // the yes button carries the name of the next social network to share on
                        if(((TextView) v).getText().equals("twitter")){
                            replaceSocialShareFragment("twitter");
                            Dlog.d(CLASS_NAME + " .tutorial_yes_button.onClick()", "next twitter", DEBUG_THIS);
                        }else if(((TextView) v).getText().equals("facebook")){
                            replaceSocialShareFragment("facebook");
                            Dlog.d(CLASS_NAME + " .tutorial_yes_button.onClick()", "next facebook", DEBUG_THIS);
                        }else {
                            goBackToHome();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Uses the same head-of-queue order as inviteFriends, so onActivityResult removes the
     * recipient that was just messaged.
     */
    private void doInvitationStuff(){
        if(phones.size() > 0){
            sendSMS(phones.get(0));
        }else if(mails.size() > 0){
            sendEmail(mails.get(0));
        }else {
            comebackToContactList();
        }
    }

    private void comebackToContactList(){
        // Clearing the queues keeps a late onStop from raising a send flag for recipients that
        // will not be messaged.
        phones = new ArrayList<>();
        mails = new ArrayList<>();
        // Pops the counter entry to reveal the contact list. currentTag is then set by hand,
        // because replaceFragment is not involved.
        getSupportFragmentManager().popBackStack();
        currentTag = "afterCounterFragment";
        btnYes.setText("invite");
        btnNo.setText("done");
        btnNo.setVisibility(View.VISIBLE);
        // The pop is asynchronous, and the 100 ms delay lets it finish so the remove calls cast
        // the contact list rather than the counter. The flags are reset in the same step.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSelectedPhoneContacts();
                removeSelectedMailContacts();
                isAfterOnStopSMS = false;
                isAfterOnStopEMAIL = false;
            }
        }, 100);
    }

    /**
     * Also used from onBackPressed for the contact list screen, since both that screen and the
     * first social share screen sit directly on top of the instructions.
     */
    private void comebackToInstructionsFragmentFromSocialShare(){
        getSupportFragmentManager().popBackStack();
        currentTag = "InviteFriendsInstructionFragment";
        btnYes.setText("yes");
        btnNo.setText("no");
    }

    private void comebackToContactListFromSocialShare(){
        getSupportFragmentManager().popBackStack();
        currentTag = "ContactsListFragment";
        btnYes.setText("invite");
        btnNo.setText("skip");
    }

    @Override
    public void onBackPressed() {
        Dlog.d(CLASS_NAME + " .onBackPressed()", "BACKSTACK COUNT " + getSupportFragmentManager().getBackStackEntryCount(), DEBUG_THIS);
        Utils.trackThisEventWithGA(this,
                getString(R.string.ga_category_tutorial_activity_flow),
                getString(R.string.ga_action_click),
                getString(R.string.ga_label_back));

        // The instruction fragment is the first back stack entry, so a count of 1 means the user
        // is on it and back closes the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1){
            if(currentTag.equals("ContactsListFragment") || currentTag.equals("SocialShareFragment")){
                comebackToInstructionsFragmentFromSocialShare();
            }else if(currentTag.equals("CounterFragment") || currentTag.equals("afterCounterFragment")){

            }else if(currentTag.equals("SocialShareFragmentafterContactsListFragment")){
                comebackToContactListFromSocialShare();
            }
        }else {
            finish();
        }
    }

    /**
     * Channel of a referral, which saveReferral maps to the stored "method" value.
     */
    public enum Method{
        SMS, EMAIL, SOCIAL
    }

    public void saveReferral(Method method, String data){
        ParseObject parseObject = ParseObject.create("Referral");

        // For SOCIAL the data string, such as a network name, is stored as the method itself, and
        // also as data below.
        switch (method){
            case SMS:{
                parseObject.put("method", "sms");
                break;
            }
            case EMAIL:{
                parseObject.put("method", "email");
                break;
            }
            case SOCIAL:{
                parseObject.put("method", data);
                break;
            }
        }

        parseObject.put("referrer", ParseUser.getCurrentUser());
        parseObject.put("data", data);

        // Saved asynchronously; a failure is only logged and does not change points or queues.
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Dlog.d(CLASS_NAME + " .saveReferral()", "referral saving exception = " + e, DEBUG_THIS);
            }
        });
    }

    /**
     * With a non-null whatNext the "yes" button shows that text, which onClick under
     * "CounterFragmentafterSocialShareFragment" compares with "twitter" and "facebook" to pick the
     * next share screen.
     */
    public void navigateToCounterScreenFromSocialShare(String whatNext){
        if(DEBUG_METHOD_CALLS)
            Dlog.d(CLASS_NAME + " .navigateToCounterScreenFromSocialShare()", "navigateToCounter", DEBUG_THIS);

        CounterFragment counterFragment = CounterFragment.getInstance(entries);
        replaceFragment(counterFragment, "CounterFragmentafterSocialShareFragment");

        if(whatNext != null){

            btnYes.setText(whatNext);
            btnNo.setVisibility(View.VISIBLE);
            btnNo.setText("Skip");
        }else {

            btnYes.setText("next");
            btnNo.setVisibility(View.GONE);
        }
    }
}
