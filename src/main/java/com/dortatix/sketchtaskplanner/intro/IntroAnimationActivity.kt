/*
 * Runs a six-step intro in which each step is the artboard named "step" plus its number, taken
 * from a light or dark Rive resource. Each step has an enter animation and an exit animation, and
 * stepStatus records which one is running or has ended. Taps, flings and Back move through this
 * state via BrowseCallback, and the view's finished callback advances it when an animation ends.
 * Every transition unloads, reloads the resource, then starts or jumps an animation and sets
 * stepStatus.
 */
package com.dortatix.sketchtaskplanner.intro

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.rive.runtime.kotlin.File
import com.dortatix.sketchtaskplanner.R
import com.dortatix.sketchtaskplanner.databinding.ActIntroAnimationBinding
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

class IntroAnimationActivity : AppCompatActivity() {
    private lateinit var file: File
    private lateinit var binding : ActIntroAnimationBinding
    /**
     * Holds one of the STATUS constants, listed in the order a step normally passes through them.
     */
    private var stepStatus = STATUS_NO_ANIMATION_STARTED
    /**
     * Starts at 0, so the loadNextStep call in onCreate moves to step 1.
     */
    private var currentStep: Int = 0
    private var darkMode: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Instantiate a ViewBinding instance and set the content view for the Activity
        binding = ActIntroAnimationBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }

        darkMode = getDarkMode()

        binding.root.setBackgroundColor((if (darkMode) 0xFF000000 else 0xFFFFF1DE).toInt())

        binding.animationView.tapCallback = object : AnimationView.BrowseCallback {
            override fun forward() {
                // During the enter animation a tap jumps to its end. After the enter animation it
                // starts the exit. During or after the exit it shows the next step already
                // entered.
                if (stepStatus == STATUS_ENTER_ANIMATION_STARTED) {
                    skipToEndOfEnterAnimation()
                } else if (stepStatus == STATUS_ENTER_ANIMATION_FINISHED) {
                    startExitAnimation()
                } else if (stepStatus == STATUS_EXIT_ANIMATION_STARTED || stepStatus == STATUS_EXIT_ANIMATION_FINISHED) {
                    skipToNextStep()
                }
            }

            override fun fastForward() {
                skipToNextStep()
            }

            override fun back() {
                // During the enter phase this shows the previous step fully entered. During the
                // exit phase it returns to the current step's entered state.
                if (stepStatus == STATUS_ENTER_ANIMATION_STARTED || stepStatus == STATUS_ENTER_ANIMATION_FINISHED) {
                    jumpToPreviousStep()
                } else if (stepStatus == STATUS_EXIT_ANIMATION_STARTED || stepStatus == STATUS_EXIT_ANIMATION_FINISHED) {
                    skipToEndOfEnterAnimation()
                }
            }
        }


        binding.animationView.animationFinishedCallback = object : AnimationView.SimpleCallback {
            override fun action() {
                // Enter animation Finished
                if (stepStatus == STATUS_ENTER_ANIMATION_STARTED) {
                    stepStatus = STATUS_ENTER_ANIMATION_FINISHED
                } else if (stepStatus == STATUS_EXIT_ANIMATION_STARTED) {
                    stepStatus = STATUS_EXIT_ANIMATION_FINISHED
                    // After the exit of steps 1 to 5 the next step enters; after step 6 the
                    // activity closes.
                    if (currentStep < TOTAL_STEPS) {
                        loadNextStep()
                    } else {
                        finish()
                    }
                }
            }

        }

        loadNextStep()
    }


    override fun onResume() {
        super.onResume()
        fullScreen()
    }

    override fun onDestroy() {
        unload()
        super.onDestroy()
    }
    /**
     * Back acts like a fast-forward fling, so on the last step it closes the activity.
     */
    override fun onBackPressed() {
        skipToNextStep()
    }


    private fun unload() {
        binding.animationView.stopEverything()
        if (this::file.isInitialized)
            file.myDestroy()
    }

    /**
     * Each call reads the whole resource and replaces the file field, so callers call unload first
     * to stop the view and run myDestroy on the previous File.
     */
    private fun loadStep() {
        val inputStream: InputStream = resources.openRawResource(
            if (darkMode) {
                R.raw.stb_dark
            } else {
                R.raw.stb_light
            }
        )
        file = File(inputStream.use { it.readBytes() })
        binding.animationView.changeClip(file.artboard2("step$currentStep"))
    }

    private fun jumpToPreviousStep() {
        unload()

        // The step is clamped at 1, so Back on step 1 shows step 1 again.
        currentStep = max(currentStep - 1, 1)

        loadStep()
        binding.animationView.enterAnimationLoadEnd()
        stepStatus = STATUS_ENTER_ANIMATION_FINISHED
    }

    private fun skipToEndOfEnterAnimation() {
        unload()

        loadStep()
        binding.animationView.enterAnimationLoadEnd()
        stepStatus = STATUS_ENTER_ANIMATION_FINISHED
    }

    private fun loadNextStep() {
        unload()

        currentStep = min(currentStep + 1, TOTAL_STEPS)

        loadStep()
        binding.animationView.enterAnimationStart()
        stepStatus = STATUS_ENTER_ANIMATION_STARTED
    }

    private fun skipToNextStep() {
        // Exception for last step
        // On the last step there is nothing to advance to, so the activity closes.
        if (currentStep == TOTAL_STEPS) {
            finish()
            return
        }

        unload()

        // currentStep is below 6 at this point, so this just adds one; for example, step 3 becomes
        // step 4.
        currentStep = min(currentStep + 1, TOTAL_STEPS)

        loadStep()
        binding.animationView.enterAnimationLoadEnd()
        stepStatus = STATUS_ENTER_ANIMATION_FINISHED
    }

    private fun startExitAnimation() {
        unload()
        loadStep()
        binding.animationView.exitAnimation()
        stepStatus = STATUS_EXIT_ANIMATION_STARTED
    }


    @Suppress("DEPRECATION")
    private fun fullScreen() {
        // The hiding flags are ORed into the existing ones; sticky immersive mode needs KitKat or
        // later.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0)

    }

    private fun getDarkMode(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val darkModeSelected = preferences.getString("DarkMode", "0")
        // A value of "1" forces light and "2" forces dark. Anything else, including the default
        // "0", follows the system night mode.
        return when (darkModeSelected) {
            "1" -> false
            "2" -> true
            else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

    }


    companion object {
        const val STATUS_NO_ANIMATION_STARTED = 0
        const val STATUS_ENTER_ANIMATION_STARTED = 1
        const val STATUS_ENTER_ANIMATION_FINISHED = 2
        const val STATUS_EXIT_ANIMATION_STARTED = 3
        const val STATUS_EXIT_ANIMATION_FINISHED = 4

        const val TOTAL_STEPS = 6

        /**
         * The intro animation runs only on API 23+ in a 64-bit process.
         */
        @JvmStatic
        fun runningAllowed(): Boolean {
            return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Process.is64Bit())
        }
    }

}
