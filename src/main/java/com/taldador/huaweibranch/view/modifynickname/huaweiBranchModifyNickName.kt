/*
 * Shows a full-window nickname form whose OK button strips all whitespace from the entry and, if
 * the result is 4 to 12 characters long, opens huaweiBranchTipsView with it, while the back button
 * just closes the screen. The companion's instance points at the live activity from onCreate until
 * onDestroy. The OK handler reads resources and starts the next activity through it, so it relies
 * on the screen still existing.
 */
package com.taldador.huaweibranch.view.modifynickname

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import app.access.ActivityRegistry
import app.branch.BranchBaseActivity
import app.encoding.BranchUtils
import com.taldador.huaweibranch.R
import com.taldador.huaweibranch.view.tips.huaweiBranchTipsView

class huaweiBranchModifyNickName : BranchBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huaweibranch_modify_nickname)
        ActivityRegistry.lazyInstance.addActivity(this)
        // instance must be set before any click, because the OK handler dereferences it with !!.
        instance = this
        activityName = "huaweiBranchModifyNickName"
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.CENTER)
        val accountText:EditText = findViewById(R.id.accountText)
        val okBtn: Button = findViewById(R.id.okBtn)
        okBtn.setOnClickListener{
            val mText:String = accountText.text.toString()
            if(!TextUtils.isEmpty(mText.trim())){
                // Whitespace anywhere is removed, not just at the ends, so "ab cd" becomes "abcd"
                // (length 4) and passes, while "a b c" becomes "abc" (length 3) and gets the
                // length toast.
                var s: String = mText.replace("\\s+".toRegex(), "")
                val minLength:Int = 4
                val maxLength:Int = 12
                val toast:String = instance!!.resources.getString(R.string.nickNameLengthToast)
                if (s.isNotEmpty()) {
                    // Both bounds are inclusive: 4 and 12 characters pass, 3 and 13 do not.
                    if ((s.length < minLength) || (s.length > maxLength)) {
                        BranchUtils.showToast(toast)
                        return@setOnClickListener
                    }
                    val bundle = Bundle()
                    // The next screen receives index "3" with the stripped nickname as value;
                    // nothing is sent over the network from here.
                    bundle.putString("index", "3")
                    bundle.putString("value", s)
                    val intent = Intent(instance, huaweiBranchTipsView::class.java)
                    intent.putExtras(bundle)
                    instance!!.startActivity(intent)
                } else {
                    Log.e("huaweiBranchUtils", "strIsLength str is null")
                }
            }else{
                // Reached when the field is empty or holds only whitespace.
                BranchUtils.showToast(instance!!.resources.getString(R.string.nullNickName))
            }
        }
        val backBtn:ImageView = findViewById(R.id.backBtn)
        backBtn.setOnClickListener{
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the companion does not keep a destroyed activity reachable.
        instance = null
    }

    companion object{
        var instance:huaweiBranchModifyNickName? = null
    }
}
