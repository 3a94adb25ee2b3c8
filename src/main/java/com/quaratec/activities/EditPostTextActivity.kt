/*
 * Lets the user edit either a forum thread's title and post text or a media item's caption,
 * depending on which object arrives through a SharedState key in the launching intent. onCreate
 * picks the mode, fills the matching fields and gives EditPostTextUtil a done/cancel listener and
 * the toolbar. In thread mode, TextWatchers check each field as it is typed and set the titleValid
 * and textValid flags, which the done listener reads. On done, unchanged text finishes with a
 * cancel event. Changed text is written into the object, the overlay is shown and CloudManager
 * saves it. On success the object goes back into SharedState and its key is returned with a
 * HomeMainFragment result code; on failure a toast is shown and the activity finishes without
 * setting a result.
 */
package com.quaratec.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast

import com.quaratec.BuildConfig
import com.quaratec.R
import com.quaratec.cloud.CloudManager
import com.quaratec.cloud.ForumThread
import com.quaratec.cloud.Media
import com.quaratec.fragments.HomeMainFragment
import com.quaratec.utility.SharedState
import com.quaratec.utility.Utils
import com.quaratec.utility.optics.EditPostTextUtil
import com.quaratec.utility.optics.EditPostTextUtil.EditPostTextListener
import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.rengwuxian.materialedittext.MaterialEditText

class EditPostTextActivity : BaseActivity() {

    /**
     * Receives the done/cancel listener for the active mode and sets up the toolbar with that
     * mode's header string.
     */
    val editPostTextUtil = EditPostTextUtil()
    private var mMetMediaText: MaterialEditText? = null
    private var mMetTitle: MaterialEditText? = null
    private var mMetPost: MaterialEditText? = null
    private var mMedia: Media? = null
    private var mForumThread: ForumThread? = null
    /**
     * The two values tell ThreadTextListener which field it watches. Only EDIT_TYPE_POST_BODY is
     * compared, so any other value, including EDIT_TYPE_TITLE, is treated as the title.
     */
    var EDIT_TYPE_POST_BODY = 0
        private set
    val EDIT_TYPE_TITLE = -1
    /**
     * Taken from the title field before any watcher can recolour it, and restored when a field
     * becomes long enough again.
     */
    var mDefaultTextColor: Int = 0
    /**
     * Made visible while a cloud save is in flight; it is never hidden again, because every
     * callback path finishes the activity.
     */
    private var mRlOverlay: RelativeLayout? = null
    /**
     * These flags are changed only by the thread field watchers. Text loaded at start is never
     * checked, so the flags stay true until the user edits a field.
     */
    var titleValid = true
    var textValid = true
    private val EDIT_MEDIA_HEADER = R.string.edit_post_text_edit_media_caption_header
    private val EDIT_THREAD_HEADER = R.string.edit_post_text_edit_thread_post_header



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_post_text)

        Utils.trackThisActivityWithGA(this)

        val toolbar = findViewById(R.id.toolbar) as Toolbar

        mMetMediaText = findViewById(R.id.edit_post_text_met_media_text) as MaterialEditText
        mMetTitle = findViewById(R.id.edit_post_text_met_title) as MaterialEditText
        mMetPost = findViewById(R.id.edit_post_text_met_post) as MaterialEditText

        mRlOverlay = findViewById(R.id.edit_post_text_rl_dimmer_overlay) as RelativeLayout

        // Without a key there is nothing to edit. The return stops onCreate from reaching the
        // SharedState lookup.
        val key = intent.getStringExtra("sharedStateKey")
        if (key == null) {
            finish()
            return
        }

        // This cast is to a non-null type, so a null or non-ParseObject value from SharedState
        // throws here rather than reaching the final else.
        val obj = SharedState.get(key) as ParseObject

        // ForumThread is tested before Media. Any other ParseObject type closes the screen at
        // once.
        if (obj is ForumThread) {
            mForumThread = obj
            setThreadPost(toolbar)
        } else if (obj is Media) {
            mMedia = obj
            setMediaCaption(toolbar)
        } else {
            finish()
        }
    }

    private fun setThreadPost(toolbar: Toolbar) {
        // The String cast requires the stored post text to be non-null.
        mMetPost?.setText(mForumThread?.postText as String)
        mMetTitle?.setText(mForumThread?.title)

        // The colour is read before the watchers are attached, because the watchers change it.
        mDefaultTextColor = mMetTitle?.currentTextColor as Int
        // The watchers are added after setText, so filling the fields does not trigger validation.
        mMetTitle?.addTextChangedListener(setThreadFieldListener(EDIT_TYPE_TITLE))
        mMetPost?.addTextChangedListener(setThreadFieldListener(EDIT_TYPE_POST_BODY))

        mMetTitle?.visibility = View.VISIBLE
        mMetPost?.visibility = View.VISIBLE
        // Places the cursor at the end of the existing title.
        mMetTitle?.setSelection(mMetTitle?.text?.length as Int)
        editPostTextUtil.setMediaListener(setThreadListener())
        editPostTextUtil.setEditTextToolbar(toolbar, EDIT_THREAD_HEADER)
    }

    private fun setMediaCaption(toolbar: Toolbar) {
        val currentCaption = mMedia?.caption
        // A null caption leaves the field empty and sets no selection.
        if (currentCaption != null) {
            mMetMediaText?.setText(currentCaption)
            mMetMediaText?.setSelection(currentCaption.length)
        } else {
            mMetMediaText?.setText("")
        }
        mMetMediaText?.visibility = View.VISIBLE
        editPostTextUtil.setMediaListener(setMediaListener())
        editPostTextUtil.setEditTextToolbar(toolbar, EDIT_MEDIA_HEADER)
    }


    /**
     * Logs a cancel event for whichever mode is active. Both cancel listeners also end up here, so
     * they are logged the same way.
     */
    override fun onBackPressed() {
        if (mMedia != null) {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_media_caption_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_cancel))
        } else if (mForumThread != null) {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_thread_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_cancel))
        }
        super.onBackPressed()
    }


    private fun setMediaListener(): EditPostTextListener {
        class MediaEditListener : EditPostTextListener {
            override fun editPostTextDone() {
                // Toggles the soft keyboard, which is expected to be open while the user edits.
                val inputMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

                val caption = mMetMediaText?.text.toString().trim()

                // Kotlin's null-safe equals is used here. For example, a stored caption of null
                // and an empty field give null.equals("") = false, so an empty caption is
                // uploaded.
                if (!mMedia?.caption.equals(caption)) {
                    // The caption is changed on the shared object before the upload, and the error
                    // branch does not undo it.
                    mMedia?.caption = caption
                    mRlOverlay?.visibility = View.VISIBLE
                    CloudManager.uploadNewMediaCaption(mMedia, object : FunctionCallback<Any?> {
                        override fun done(result: Any?, e: ParseException?) {
                            if (e != null) {
                                Utils.trackThisEventWithGA(this@EditPostTextActivity, getString(R.string.ga_category_media_caption_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_error))
                                if (BuildConfig.DEBUG_MODE) {
                                    e.printStackTrace()
                                }
                                Toast.makeText(this@EditPostTextActivity, R.string.edit_post_text_change_failed, Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                Utils.trackThisEventWithGA(this@EditPostTextActivity, getString(R.string.ga_category_media_caption_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_save))
                                val i = Intent()
                                // The updated object is stored again so the caller can fetch it
                                // with the returned key.
                                i.putExtra("sharedStateKey", SharedState.put(mMedia))
                                setResult(HomeMainFragment.MEDIA_CAPTION_EDITED, i)
                                finish()
                            }
                        }
                    })
                } else {
                    Utils.trackThisEventWithGA(this@EditPostTextActivity, getString(R.string.ga_category_media_caption_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_cancel))
                    finish()
                }
            }

            override fun editPostTextCancel() {
                val inputMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                onBackPressed()
            }
        }
        return MediaEditListener()
    }

    /**
     * Builds one watcher per thread field. Each writes only its own field's colour, helper text
     * and validity flag.
     */
    private fun setThreadFieldListener(fieldType: Int): TextWatcher {
        class ThreadTextListener(private val fieldType: Int) : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Length is measured after trimming. For example, "  abc " gives 3, which is below
                // 4, so the field turns red, shows the helper text and its flag becomes false.
                val length = s?.trim()?.length as Int

                if (fieldType == EDIT_TYPE_POST_BODY) {
                    if (length < MINIMUM_FIELD_LENGTH) {
                        mMetPost?.setTextColor(ContextCompat.getColor(this@EditPostTextActivity, R.color.error_red))
                        mMetPost?.setHelperText(getText(R.string.forum_thread_helper_text))
                        textValid = false
                    } else {
                        mMetPost?.setTextColor(mDefaultTextColor)
                        mMetPost?.setHelperText("")
                        textValid = true
                    }
                } else {
                    if (length < MINIMUM_FIELD_LENGTH) {
                        mMetTitle?.setTextColor(ContextCompat.getColor(this@EditPostTextActivity, R.color.error_red))
                        mMetTitle?.setHelperText(getText(R.string.forum_thread_helper_text))
                        titleValid = false
                    } else {
                        mMetTitle?.setTextColor(mDefaultTextColor)
                        mMetTitle?.setHelperText("")
                        titleValid = true
                    }
                }
            }

            /**
             * The threshold belongs to each watcher instance. Both fields share the same limit of
             * 4 trimmed characters.
             */
            val MINIMUM_FIELD_LENGTH = 4
        }

        return ThreadTextListener(fieldType)
    }

    private fun setThreadListener(): EditPostTextListener {
        class ThreadEditListener : EditPostTextListener {
            override fun editPostTextDone() {
                // Done is ignored while either field is too short. The only feedback is the red
                // helper text already shown on that field.
                if (!textValid || !titleValid) {
                    return
                }

                val inputMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

                val postText = mMetPost?.text.toString().trim()
                val title = mMetTitle?.text.toString().trim()

                // Both comparisons cast the result of a safe call to Boolean, so they require the
                // stored title and post text to be non-null.
                val changedTitle = !(mForumThread?.title?.equals(title) as Boolean)
                val changedPostText = !(mForumThread?.postText?.equals(postText) as Boolean)

                // If nothing changed, no cloud call is made; the edit is logged as a cancel and
                // the screen closes.
                if (!changedTitle && !changedPostText) {
                    Utils.trackThisEventWithGA(this@EditPostTextActivity, getString(R.string.ga_category_forum_thread_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_cancel))
                    finish()
                } else {
                    // Both fields are written even when only one of them changed.
                    mForumThread?.title = title
                    mForumThread?.postText = postText
                    mRlOverlay?.visibility = View.VISIBLE
                    CloudManager.updateForumThread(mForumThread, object : FunctionCallback<Any?> {
                        override fun done(result: Any?, e: ParseException?) {
                            if (e != null) {
                                Utils.trackThisEventWithGA(this@EditPostTextActivity, getString(R.string.ga_category_forum_thread_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_error))
                                if (BuildConfig.DEBUG_MODE) {
                                    e.printStackTrace()
                                }
                                Toast.makeText(this@EditPostTextActivity, R.string.edit_post_text_change_failed, Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                // The thread path logs the done label, while the media path logs
                                // the save label.
                                Utils.trackThisEventWithGA(this@EditPostTextActivity, getString(R.string.ga_category_forum_thread_edit), getString(R.string.ga_action_edit), getString(R.string.ga_label_done))
                                val i = Intent()
                                // Returns the edited thread under a new SharedState key, along
                                // with the FORUM_THREAD_EDITED result code.
                                i.putExtra("sharedStateKey", SharedState.put(mForumThread))
                                setResult(HomeMainFragment.FORUM_THREAD_EDITED, i)
                                finish()
                            }
                        }
                    })
                }
            }

            /**
             * Same as the media cancel: toggle the keyboard, then go through onBackPressed to log
             * the cancel and close the screen.
             */
            override fun editPostTextCancel() {
                val inputMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                onBackPressed()
            }
        }
        return ThreadEditListener()
    }

}
