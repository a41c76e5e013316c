/*
 * Keeps one shared list of activities, reached through a lazily created instance. Null and any
 * activity already equal to a listed entry are skipped. The exposed lock object is used by callers
 * that touch activity content.
 */
package app.access

import android.app.Activity

class ActivityRegistry {

    val activities = ArrayList<Activity>()
    val lock = Any()

    fun addActivity(activity: Activity?) {


        if(activity != null) {
            var needAdd = true
            val allActivity = activities.size
            if (allActivity>0){
                for (i in 0 until allActivity){
                    // Linear scan using ==, so the cost of each add grows with the list size.
                    if (activities[i] == activity) {
                        needAdd = false
                        break
                    }
                }
            }

            if (needAdd) {
                activities.add(activity)
            }
        }
    }

    companion object {
        val lazyInstance : ActivityRegistry by lazy { ActivityRegistry() }
    }
}
