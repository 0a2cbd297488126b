package cn.brisaren.call

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the system SMS composer with the number and text, only while the app is in front. */
class AndroidSmsComposerGateway(private val context: Context) : SmsComposerGateway {
    override fun open(request: SmsCommand): Boolean =
        SmsComposerLaunchPolicy.tryLaunch(AppForegroundState::isEligible) {
            context.startActivity(composerIntent(request))
        }

    companion object {
        fun composerIntent(request: SmsCommand): Intent =
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${request.phoneNumber}"))
                .putExtra("sms_body", request.body)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
