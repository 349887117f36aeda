/*
 * Runs a spoken stopwatch and countdown timer on one screen. Tapping the digits calls startStopMe,
 * which starts a worker thread that ticks once a second. On each tick the worker updates the
 * display through the UI thread and speaks the value through TextToSpeech via sayIt. A run ends
 * when a stop condition is met or when the shared started flag is cleared. Settings live in the
 * default SharedPreferences; the popup's MyAdapter writes them and calls checkPrefs, which copies
 * them into fields the worker rereads every tick, so most changes apply mid-run. Lifecycle
 * callbacks save, resume or end the run, and hintIt posts status text from any thread.
 */
package com.lorvario.vslux;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Locale;

public class MyActivity extends Activity {
    /**
     * Log tag, also used as the wake lock's tag.
     */
    public static String TAG = "djd";
    SharedPreferences prefs;

    TextToSpeech tts;

    TextView hintTV;
    TextView digits;
    /**
     * Run flag shared by the UI and worker threads: the worker loops while it is true. A tap, the
     * Back confirmation, onStop, onDestroy or the worker's own stop check clears it.
     */
    boolean started = false;
    /**
     * Thread of the current run. Each start replaces it, and a loop that finds itself no longer
     * stored here exits, so only the newest thread keeps counting.
     */
    Thread worker;
    /**
     * Seconds shown and spoken. It is negative during the start delay, counts up from there, and
     * counts down after the back jump.
     */
    long curtime = 0;
    boolean onlyseconds = false;
    boolean mute = false;
    boolean faster = false;
    boolean sayminutes = false;
    boolean fullscreen = false;
    /**
     * Speech interval in steps of five seconds: 0 speaks every tick, and 2 speaks when curtime is
     * a multiple of 10.
     */
    int everysec = 0;

    /**
     * Counts utterances since the last queue flush; sayIt resets it, and so does each fresh start.
     */
    int flushCounter=0;

    /**
     * Run limits copied from prefs by checkPrefs: stopmin is in minutes, delaysec in seconds, and
     * backmin in minutes for the countdown.
     */
    int stopmin=0;
    int delaysec=0;
    int backmin=0;

    PowerManager pm;
    PowerManager.WakeLock wl;
    public static AudioManager audioManager;

    ListPopupWindow popup;

    private AdView adView;

    /**
     * Screen size in pixels, taken in onCreate and used to size the digits and the settings popup.
     */
    static int dispWidth, dispHeight;

    /**
     * Density factor that turns the pixel width into the text size passed to setTextSize.
     */
    float dens;

    /**
     * Makes the ad load at most once per activity instance, on the first tick past 60 seconds.
     */
    boolean adLoaded=false;

    /**
     * Whether this run has already made the back jump, so that reaching zero again ends the run
     * instead of jumping a second time.
     */
    boolean backWas=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"vslux onCreate");
        setContentView(R.layout.main);
        getActionBar().setDisplayHomeAsUpEnabled(false);

        prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A partial wake lock keeps the CPU running while the screen is off, so the worker keeps
        // ticking and speaking during a run. startStopMe acquires it and the worker releases it.
        pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dispWidth = metrics.widthPixels;
        dispHeight = metrics.heightPixels;

        dens=getResources().getDisplayMetrics().density;

        hintTV = findViewById(R.id.hintTextView);
        digits = findViewById(R.id.digitsTextView);
        digits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh start resets the run state; a tap during a run only clears started
                // through startStopMe. Example: delay progress 3 gives delaysec 6, so the display
                // starts at -6 and speech stays silent until curtime reaches 0.
                if (!started) {
                    hintIt("");
                    animateMe(view);
                    curtime=-delaysec;
                    flushCounter=0;
                    backWas=false;
                    startStopMe();
                }else startStopMe();
            }
        });

        Log.d(TAG,"tts....");

        hintIt(getResources().getString(R.string.msg1));

        // The engine initializes asynchronously and reports through onInit. The hint moves from
        // msg1 to msg2 and then to msg3 as each step finishes, or to msg4 on failure.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d(TAG, "tts inited, next...");
                if (status == TextToSpeech.SUCCESS) {
                    hintIt(getResources().getString(R.string.msg2));
                    // Language and rate are set off the UI thread. The rate here is 2 or 1.2
                    // depending on faster, whereas checkPrefs sets 2 or 1 when faster changes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            tts.setLanguage(Locale.getDefault());
                            if (faster) tts.setSpeechRate(2);
                            else tts.setSpeechRate(1.2f);
                            hintIt(getResources().getString(R.string.msg3));
                            Log.d(TAG, "tts lang setted");
                        }
                    }).start();
                    // The listener only logs the id of each finished utterance.
                    tts.setOnUtteranceCompletedListener(
                            new TextToSpeech.OnUtteranceCompletedListener()
                            {
                                @Override
                                public void onUtteranceCompleted(String utteranceId) {
                                    Log.d(TAG, "utteranceId="+utteranceId);
                                }
                            });
                    Log.d(TAG, "tts setted onUtterance.");
                } else {
                    hintIt(getResources().getString(R.string.msg4));
                }
                Log.d(TAG, "tts ok.");
            }
        });

        Log.d(TAG, "tts thread ok.");

        // Loads settings into fields before any run starts. tts is already assigned at this point,
        // which matters because checkPrefs calls setSpeechRate when the stored faster setting is
        // on.
        checkPrefs();

        adView = this.findViewById(R.id.adView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // item1 opens the settings popup anchored to that menu item's view. The call still falls
        // through to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.item1:
                showPopup(findViewById(R.id.item1));
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    void startStopMe() {
        // Stopping only clears the flag. The worker thread sees it after its current one-second
        // sleep, then releases the wake lock and restores the bars. A start within that sleep
        // hands the run to a new thread, and the old one leaves without touching its count.
        started = !started;
        if (started) {

            // Full screen is applied only at start, so toggling it mid-run takes effect on the
            // next run.
            if (fullscreen) {
                getActionBar().hide();
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }

            // Each start acquires once and each worker releases once on exit. Wake locks are
            // reference-counted by default, so an old thread's release does not drop a newer run's
            // hold.
            wl.acquire();

            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass makes the optional back jump, posts the display update, maybe
                    // speaks, sleeps one second, checks the stop condition, then steps curtime.
                    do {
                        // count down from the "back" minutes once zero is reached
                        if (backmin>0&&curtime == 0&&!backWas) {
                            backWas=true;
                            // Example: back progress 1 turns 0 into 60, which is shown as 01:00
                            // and then counted down.
                            curtime = backmin*60;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Negative values, and every value when onlyseconds is on, take
                                // the raw-number branch.
                                if (!onlyseconds && curtime >= 0) {
                                    // Example: 3725 gives h 1, m 2, s 5 and shows 1:02:05; 125
                                    // shows 02:05.
                                    int c = (int) curtime;
                                    int m = (c / 60) % 60;
                                    int h = (c / 60) / 60;
                                    int s = c % 60;
                                    if (h > 0) {
                                        //  h:m:s
                                        int max=225;
                                        // Width divided by five density units, capped at 225; 1080
                                        // px at density 3 gives 72.
                                        int temp = (int) ((dispWidth / (5f * dens)));
                                        if (temp>max) temp=max;
                                        digits.setTextSize(temp);
                                        digits.setText(
                                                String.format("%d:%02d:%02d", h, m, s));
                                    } else {
                                        //m:s
                                        int max=225;
                                        // Four units for m:s, so the same screen gives 90.
                                        int temp = (int) ((dispWidth / (4 * dens)));
                                        if (temp>max) temp=max;
                                        digits.setTextSize( temp);
                                        digits.setText(
                                                String.format("%02d:%02d", m, s));
                                    }
                                } else {
                                    digits.setText("" + curtime);
                                    // The digit count drives the size. 0 is treated as 1 to keep
                                    // log10 defined, and the minus sign is not counted. 125 has 3
                                    // digits, so 1080 px at density 3 gives 120; -6 has 1 digit
                                    // and gives 360, capped to 225.
                                    long tmp=Math.abs(curtime==0?1:curtime);
                                    int max=225;
                                    int temp = (int) (dispWidth / ((1+ Math.floor(Math.log10(tmp))) * dens));
                                    if (temp>max) temp=max;
                                    digits.setTextSize(temp);
                                }
                                // Runs on the UI thread, so adLoaded is read and set only there,
                                // and later runs do not request again.
                                if (curtime>60&&!adLoaded) {
                                    adLoaded=true;
                                    AdRequest adRequest = new AdRequest.Builder().build();
                                    adView.loadAd(adRequest);
                                }
                            }
                        });
                        // Speech is skipped while muted and while the delay is still negative.
                        boolean say = false;
                        if (!mute&&curtime>=0) {
                            if (everysec == 0) say = true;
                            else {
                                // Example: everysec 2 gives e 10, so 0, 10, 20 and so on are
                                // spoken.
                                int e = everysec * 5;
                                if (curtime % e == 0) say = true;
                            }
                        }
                        // sayIt runs on this worker thread; its hints reach the UI through hintIt.
                        if (say) sayIt(curtime);
                        try {
                            // A tick is this sleep plus the loop's own work, so counting follows
                            // the sleeps rather than the clock.
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (worker != Thread.currentThread()) break;

                        // Two ways a run ends. Counting up (back is 0), it stops once curtime
                        // reaches stopmin minutes; stop progress 5 gives stopmin 10, so it stops
                        // at 600. Counting down, it stops when curtime gets back to 0 after the
                        // back jump. With stopmin 0 and no back minutes, only a tap, Back or
                        // onStop ends the run.
                        if ((stopmin>0&&curtime>=(stopmin*60)&&backmin==0)||(curtime<=0&&backmin>0&&backWas)) {
                            // Clearing started here ends the loop after this pass's increment. A
                            // count-up with stopmin 10 shows 10:00 and leaves curtime at 601; a
                            // countdown shows 00:00 and leaves it at -1.
                            started = false;
                        }

                        // The step is +1 while counting up or during the delay, and -1 during a
                        // countdown. With back set, -1 climbs to 0, the next pass jumps to the
                        // back minutes, and the value then falls toward 0.
                        curtime+=((backmin==0)||(curtime<0))?1:-1;

                    } while (started);
                    Log.d(TAG, "thread fnished");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wl.release();
                            // A newer run keeps its bars hidden.
                            if (started) return;
                            getActionBar().show();

                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                                getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_VISIBLE);
                            }
                        }
                    });
                }
            });
            worker.start();
        }

    }

    void animateMe(View view) {
        // Scale animations for both axes of the view
        ObjectAnimator scaleXAnimator =
                ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1.0f);
        ObjectAnimator scaleYAnimator =
                ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1.0f);

        // Run both together
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleXAnimator).with(scaleYAnimator);
        // A one-second pulse on the digits, played only when a fresh run starts.
        animatorSet.setDuration(1000).start();
    }

    /**
     * Speaks one value on the calling thread, which is the worker. A null tts only produces a
     * hint.
     */
    void sayIt(long sec) {
        if (tts == null) {
            hintIt(getResources().getString(R.string.msg5));
        } else {
            // An unusable default language only updates the hint; the speak call below still runs.
            if (tts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_MISSING_DATA
                    ||
                    tts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_NOT_SUPPORTED) {
                hintIt(getResources().getString(R.string.msg6) +
                        Locale.getDefault().getDisplayLanguage() +
                        getResources().getString(R.string.msg7) + tts.getLanguage()+"]");
            }

            HashMap<String, String> ttsParams = new HashMap<String, String>();
            // Volume 1.0 is full volume for this utterance relative to its stream.
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0");

            int qmode = TextToSpeech.QUEUE_ADD;

            // flush the speech queue every few utterances
            flushCounter++;
            // Calls 1 to 5 queue behind earlier speech. The sixth uses QUEUE_FLUSH, which drops
            // anything still pending, and resets the count.
            if (flushCounter > 5) {
                qmode = TextToSpeech.QUEUE_FLUSH;
                flushCounter=0;
            }

            // Splits the value into hours, minutes and seconds and drops leading zero parts: 3725
            // speaks "1 2 5", 65 speaks "1 5", 5 speaks "5", and 3600 speaks "1 0 0".
            if (sayminutes) {
                long c = sec;
                long m = (c / 60) % 60;
                long h = (c / 60) / 60;
                long s = c % 60;
                String say = "";
                if (h>0) say += h+" ";
                if (m > 0|| h>0) say += m +" ";
                say += s;
                if (tts.speak(say, qmode, ttsParams) == TextToSpeech.ERROR)
                    hintIt(getResources().getString(R.string.msg8));
            } else {
                // Otherwise the plain second count is spoken, so 125 is read as one number.
                String say = String.valueOf(sec);
                if (tts.speak(say, qmode, ttsParams) == TextToSpeech.ERROR)
                    hintIt(getResources().getString(R.string.msg8));

            }
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen ends the run after the current tick. Turning the screen off does
        // not: the wake lock keeps the run going.
        if (pm.isScreenOn()) started = false;
        Log.d(TAG,"vslux stop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Ends the worker after its current tick, then stops any speech and releases the engine.
        started = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        Log.d(TAG,"vslux destroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG,"vslux onSaveInstanceState");

        // Saves only the run state. Settings need no saving because they live in prefs.
        outState.putBoolean("started",started);
        outState.putLong("curtime",curtime);
        outState.putBoolean("backWas",backWas);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG,"vslux onRestoreInstanceState");
        if(savedInstanceState != null) {
            // This runs after onCreate, so checkPrefs has already loaded the limits the resumed
            // run needs.
            curtime= savedInstanceState.getLong("curtime");
            backWas = savedInstanceState.getBoolean("backWas");
            started = savedInstanceState.getBoolean("started");
            // startStopMe flips the flag, so it is cleared first. The call then sets it back and
            // starts a new worker from the saved curtime, without reapplying the delay.
            if (started) {
                started=false;
                startStopMe();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // While a run is going, Back asks first. Confirming clears started and finishes;
        // dismissing the dialog leaves the run going.
        if (started) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.msg9))
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    started=false;
                    finish();
                }
                    })
                    .create().show();
        } else super.onBackPressed();

    }


    /**
     * Acts as a toggle: selecting the menu item while the popup is open just closes it.
     */
    private void showPopup(View v) {
        if (popup != null && popup.isShowing())
            popup.dismiss();
        else {
            // The labels, the pref keys and the row types passed to MyAdapter are parallel arrays
            // indexed by row, so all three must keep the same length and order.
            String STRINGS[] = {
                    getResources().getString(R.string.msg10),
                    getResources().getString(R.string.msg11),
                    getResources().getString(R.string.msg12),
                    getResources().getString(R.string.msg20),
                    getResources().getString(R.string.msg21),
                    getResources().getString(R.string.msg23),
                    getResources().getString(R.string.msg13),
                    getResources().getString(R.string.msg14),
                    getResources().getString(R.string.msg22),
                    getResources().getString(R.string.msg15),
                    getResources().getString(R.string.msg16),
                    getResources().getString(R.string.msg17)
            };

            // Rows with an empty key are actions rather than settings and never read prefs.
            String prefKeys[] = {
                    "mute",
                    "faster",
                    "everysec",
                    "stop",
                    "delay",
                    "back",
                    "sayminutes",
                    "onlyseconds",
                    "fullscreen",
                    "",
                    "",
                    ""
            };

            popup = new ListPopupWindow(this);
            // Row types: 1 is a checkbox bound to a boolean pref, 2 a seek bar bound to an int
            // pref, 100 opens the system TTS settings, and 101 asks to install TTS voice data.
            // Both 100 rows open the same settings screen.
            ListAdapter adapter =
                    new MyAdapter(this,
                            getApplicationContext(),
                            STRINGS,
                            prefKeys,
                            new int[]{1, 1, 2, 2, 2, 2, 1, 1, 1,100,101,100}
                    );

            popup.setAdapter(adapter);
            popup.setAnchorView(v);
            popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloudactionbar));

            popup.setWidth((int) (0.8f * dispWidth));
            popup.setHeight(dispHeight*2/3);
            // A row click only logs and closes the popup; settings are changed by the controls
            // inside each row.
            popup.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(
                                AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {

                            Log.d(TAG,"setOnItemClickListener position="+position+", id="+id+", view="+view.getId());

                            popup.dismiss();
                        }
                    });
            popup.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(
                                AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {

                            Log.d(TAG,"onItemSelected");
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            Log.d(TAG,"onNothingSelected");
                        }
                    });
            popup.show();
        }
    }

    /**
     * Builds the settings rows from the parallel arrays. Each row view holds a checkbox, a seek
     * bar group and a text view, and getView shows only the one that the row type needs.
     */
    public class MyAdapter extends BaseAdapter implements ListAdapter {
        private final String[] list;
        private final String[] prefKeys;
        private final int[] types;
        private Activity activity;
        private Context mcontext;

        public MyAdapter(Activity activity,
                         Context context,
                         String[] list,
                         String[] prefKeys,
                         int[] types
        ) {
            this.activity = activity;
            this.mcontext=context;
            this.list=list;
            this.prefKeys=prefKeys;
            this.types=types;
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public Object getItem(int pos) {
            return list[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view still carries the listener from the row it last showed, which is why
            // each branch clears the tag before setting the value.
            if (convertView == null) {
                convertView = LayoutInflater.from(mcontext)
                        .inflate(R.layout.popup_menu, null);
            }

            CheckBox checkBox=convertView.findViewById(R.id.checkBox);
            TextView textView=convertView.findViewById(R.id.textView);
            LinearLayout seekBarLayout=convertView.findViewById(R.id.seekbarLL);


            if (types[position]==1) {

                checkBox.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                seekBarLayout.setVisibility(View.GONE);


                checkBox.setText(list[position]);
                // clear the tag so setChecked does not write back to prefs
                checkBox.setTag(null);
                checkBox.setChecked(prefs.getBoolean(prefKeys[position], false));
                int iid[] = new int[1];
                iid[0] = position;
                // The tag marks the box as bound; its array only supplies the position that the
                // listener logs.
                checkBox.setTag(iid);
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (compoundButton.getTag() != null) {
                            int iid[] = (int[]) compoundButton.getTag();
                            Log.d(TAG,"checked pos="+iid[0]);
                            SharedPreferences.Editor ed = prefs.edit();
                            // The write uses the position captured for this binding. checkPrefs
                            // then copies the new value into the field the worker reads.
                            ed.putBoolean(prefKeys[position], b);
                            ed.commit();
                            checkPrefs();
                        }
                    }
                });

            } else if (types[position]==2) {

                checkBox.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                seekBarLayout.setVisibility(View.VISIBLE);


                final SeekBar seekBar=seekBarLayout.findViewById(R.id.seekBar);
                final TextView nameTV=seekBarLayout.findViewById(R.id.textView2);

                // The stored int is the seek bar progress. e is the value shown in the label,
                // mapped the same way checkPrefs and the worker read it: everysec 0 shows 1 and 3
                // shows 15 seconds, stop and delay progress 4 show 8, and back shows the minutes
                // as stored.
                int i= prefs.getInt(prefKeys[position], 0);
                int e=i;

                if (prefKeys[position].equalsIgnoreCase("everysec")) {
                    if (i==0) e=1; else e=i*5;
                } else if (prefKeys[position].equalsIgnoreCase("stop")) {
                    e = i*2;
                } else if (prefKeys[position].equalsIgnoreCase("delay")) {
                    e = i*2;
                } else if (prefKeys[position].equalsIgnoreCase("back")) {
                    e = i;
                    // Set before setProgress so that a stored value up to 60 is not clamped to a
                    // smaller maximum.
                    seekBar.setMax(60);
                }

                nameTV.setText(list[position]+e);

                // Cleared so that setProgress below does not write back through a listener left by
                // an earlier binding.
                seekBar.setTag(null);
                seekBar.setProgress(i);
                int iid[] = new int[1];
                iid[0] = position;
                seekBar.setTag(iid);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (seekBar.getTag() != null) {
                            SharedPreferences.Editor ed = prefs.edit();
                            // Every step of a drag commits the pref and recomputes the label with
                            // the same mapping, so the label and the running worker follow the bar
                            // live.
                            ed.putInt(prefKeys[position], progress);
                            ed.commit();
                            int e = progress;
                            if (prefKeys[position].equalsIgnoreCase("everysec")) {
                                if (progress==0) e=1; else e=progress*5;
                            } else if (prefKeys[position].equalsIgnoreCase("stop")) {
                                e = progress*2;
                            } else if (prefKeys[position].equalsIgnoreCase("delay")) {
                                e = progress*2;
                            } else if (prefKeys[position].equalsIgnoreCase("back")) {
                                e = progress;
                            }
                            ((TextView) ((LinearLayout) seekBar.getParent()).findViewById(R.id.textView2)).setText(list[position] + e);
                                    checkPrefs();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

            } else if (types[position]==100) {
                checkBox.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                seekBarLayout.setVisibility(View.GONE);
                textView.setText(list[position]);


                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system text-to-speech settings in a new task.
                        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

            }

            // Checked with a separate if, but the type values are distinct, so at most one branch
            // runs for each row.
            if (types[position]==101) {
                checkBox.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                seekBarLayout.setVisibility(View.GONE);
                textView.setText(list[position]);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks the Google TTS engine to install voice data. When no activity
                        // handles the request, the failure is logged and shown as the msg18 hint.
                        Intent installIntent = new Intent();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        installIntent.setPackage("com.google.android.tts");
                        try {
                            Log.v(TAG, "Installing voice data: "+installIntent.toUri(0));
                            startActivity(installIntent);
                        } catch (ActivityNotFoundException ex) {
                            Log.e(TAG, "Failed to install TTS data, no acitivty found" +
                                    " for " + installIntent + ")");
                            hintIt(getResources().getString(R.string.msg18));
                        }

                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Copies every stored setting into its field; it is called once in onCreate and after each
     * setting change in the popup. Fields read on every tick or utterance (mute, everysec,
     * stopmin, backmin, onlyseconds, sayminutes) take effect mid-run, while delaysec and
     * fullscreen are read only when a run starts.
     */
    public void checkPrefs() {

        boolean so = prefs.getBoolean("onlyseconds", false);
        if (so != onlyseconds) {
            onlyseconds = so;
        }

        boolean m = prefs.getBoolean("mute", false);
        if (m != mute) {
            mute = m;
        }

        // Only a change of faster touches the engine, which applies the new rate at once: 2 when
        // on, 1 when off.
        boolean f = prefs.getBoolean("faster", false);
        if (f != faster) {
            if (f) tts.setSpeechRate(2); else tts.setSpeechRate(1);
            faster = f;
        }

        int os = prefs.getInt("everysec", 0);
        if (os != everysec) {
            everysec = os;
        }

        // stop and delay are doubled to match their labels.
        int st = prefs.getInt("stop", 0)*2;
        if (st != stopmin) {
            stopmin = st;
        }

        int de = prefs.getInt("delay", 0)*2;
        if (de != delaysec) {
            delaysec = de;
        }

        // back is stored in minutes as is, so progress 5 means a five-minute countdown.
        int ba = prefs.getInt("back", 0);
        if (ba != backmin) {
            backmin = ba;
        }

        boolean m_ = prefs.getBoolean("sayminutes", false);
        if (m_ != sayminutes) {
            sayminutes = m_;
        }

        boolean fu = prefs.getBoolean("fullscreen", false);
        if (fu != fullscreen) {
            fullscreen = fu;
        }



    }

    /**
     * Posts the text to the UI thread so that the worker, the TTS init thread and UI callbacks can
     * all call it.
     */
    void hintIt(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintTV.setText(s);
            }
        });
    }



}
