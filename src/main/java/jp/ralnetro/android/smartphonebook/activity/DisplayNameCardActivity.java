/*
 * Shows a name card's front and back images as two swipeable pages with matching tabs, once
 * contacts read access is held. onCreate either builds the pager at once or requests the
 * permission. onRequestPermissionsResult2 builds it on a grant; on a denial it either finishes or
 * shows a dialog that can open the app settings. Each page is a NameCardFragment holding a bitmap
 * decoded from a fixed file under the cache directory, and a missing or unreadable file leaves
 * that page blank. onDestroy removes both files unless the screen is only being recreated.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import base.BaseActivity;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts.PermissionUtils;
import jp.ralnetro.android.smartphonebook.R;
import app.log.LogBuilder;

/**
 * @brief 名刺をスライドして表示するクラス.
 *
 */
public class DisplayNameCardActivity extends BaseActivity
{
    /**
     * @brief FragmentStateAdapterを継承した内部クラス
     *
     */
    class NameCardPagerAdapter extends FragmentStateAdapter
    {
        /**
         * @brief コンストラクタ
         *
         * @param activity FragmentActivity
         */
        public NameCardPagerAdapter(DisplayNameCardActivity activity)
        {
            // The activity is passed so the pages are kept by its fragment manager and follow its
            // lifecycle.
            super(activity);
        }

        /**
         * @brief 名刺ローテーション画面の作成
         *
         * @param position int
         *
         * @return Fragment
         */
        @Override
        public Fragment createFragment(int position)
        {
            // Starts as a page with a null bitmap, which is what gets returned when the file does
            // not exist or opening it throws, so the page shows an empty image instead of failing.
            NameCardFragment fragment = new NameCardFragment(null);
            // Position 0 reads the front image and any other position reads the back. With
            // getItemCount fixed at 2 that other position is 1, and setupTabs labels the tabs in
            // the same order.
            if(position == 0)
            {
                File file = new File(getCacheDir(), "name_card/surface.bmp");
                if(file.exists())
                {
                    // try-with-resources closes the stream once decoding is done. An IOException,
                    // including the FileNotFoundException the constructor throws, is printed and
                    // the default blank page is kept.
                    try(InputStream is = new FileInputStream(file))
                    {
                        // BitmapFactory.decodeStream returns null for data it cannot decode, so a
                        // damaged file also ends up as a blank page.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        fragment = new NameCardFragment(bitmap);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                File file = new File(getCacheDir(), "name_card/back.bmp");
                if(file.exists())
                {
                    try(InputStream is = new FileInputStream(file))
                    {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        fragment = new NameCardFragment(bitmap);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return fragment;
        }

        /**
         * @brief 名刺ローテーション画面数
         *
         * @return 2
         */
        @Override
        public int getItemCount()
        {
            return 2;
        }
    }

    /***********************************
     * 内部クラス                      *
     ***********************************/

    /**
     * @brief Fragmentを継承した内部クラス
     *
     */
    public static class NameCardFragment extends Fragment
    {
        /**
         * Held as a plain field, not in the fragment arguments, so only the instance handed over
         * by the adapter carries an image.
         */
        Bitmap bitmap;

        /**
         * @brief コンストラクタ
         *
         * @param bitmap Bitmap
         */
        public NameCardFragment(Bitmap bitmap)
        {
            this.bitmap = bitmap;
        }

        /**
         * @brief 再生成用のコンストラクタ
         */
        public NameCardFragment()
        {
            // The framework needs a public no-argument constructor to rebuild a fragment from
            // saved state; a page built this way has a null bitmap and shows no image.
            this(null);
        }

        /**
         * @brief Bundleを受け取るコールバックメソッド
         *
         * @param savedInstanceState Bundle
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The page keeps its image when a configuration change recreates the screen.
            setRetainInstance(true);
        }

        /**
         * @brief Viewの作成
         *
         * @param inflater LayoutInflater
         * @param container ViewGroup
         * @param savedInstanceState Bundle
         *
         * @return View ビュー
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.name_card, container, false);
            ImageView imageView = view.findViewById(R.id.image_namecard);
            // A null bitmap clears the ImageView, which is how a missing card image appears.
            imageView.setImageBitmap(bitmap);
            return view;
        }
    }

    /***********************************
     * メンバメソッド                  *
     ***********************************/

    /**
     * @brief TabLayoutと紐付け
     *
     */
    private void setupTabs()
    {
        final ViewPager2 viewPager = (ViewPager2)findViewById(R.id.name_card_pager);
        // The adapter must be set before attach() below, since TabLayoutMediator.attach throws an
        // IllegalStateException when the ViewPager2 has no adapter.
        viewPager.setAdapter(new NameCardPagerAdapter(this));

        final TabLayout tabLayout = (TabLayout)findViewById(R.id.image_tab_layout);
        // Labels each tab by position with the same 0-is-front rule as createFragment, so each tab
        // stays paired with its page.
        final TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy()
        {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position)
            {
                if(position == 0)
                {
                    tab.setText(getString(R.string.surface));
                }
                else
                {
                    tab.setText(getString(R.string.back));
                }
            }
        });
        tabLayoutMediator.attach();
    }

    /**
     * @brief View類のセットアップ
     *
     */
    private void setupViews()
    {
        setupTabs();

        View back = findViewById(R.id.name_card_back_button);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing here also leads to onDestroy, which deletes both cached images.
                finish();
            }
        });
    }

    /**
     * @brief 権限のリクエスト結果を受け取る
     *
     * @param permissionsResult リクエストコード・権限・許可状態
     */
    @Override
    public void onRequestPermissionsResult2(PermissionsContract.PermissionsResult permissionsResult)
    {
        final int requestCode = permissionsResult.getRequestCode();
        final String[] permissions = permissionsResult.getPermissions();
        final int[] grantResults = permissionsResult.getGrantResults();

        LogBuilder.debug().withPriority(Log.DEBUG).withTag("UI").withValue("onRequestPermissionsResult() requestCode = ", requestCode).log();

        android.os.Handler handler = new Handler(Looper.getMainLooper());
        // The decision is posted to the main looper, so it runs after this method, including the
        // super call at its end, has returned. The dialog and the view setup therefore happen on
        // the UI thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                switch(requestCode)
                {
                    // 連絡先権限のリクエスト
                    case 1:
                        // After a denial, the screen just closes when shouldShowRationale is true.
                        // When it is false, a dialog explains the need and offers the app
                        // settings, and either answer closes the screen.
                        if(!PermissionUtils.isAllGranted(grantResults))
                        {
                            boolean shouldShowRequestPermissionRationale = PermissionUtils.shouldShowRationale(DisplayNameCardActivity.this, Manifest.permission.READ_CONTACTS);
                            if(shouldShowRequestPermissionRationale)
                            {
                                finish();
                            }
                            else
                            {
                                // メッセージの作成
                                String permissionText = "連絡先";

                                // The permission label is put into the neverShowRationale format
                                // string to build the dialog text.
                                String confirmMessage = getString(R.string.neverShowRationale, permissionText);

                                String title = getString(R.string.requestTitle);

                                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                                dialogFragment.setOkOnlyArgsWithCancel(title, confirmMessage
                                                                        , new ConfirmDialogFragment.OkOnlyListener()
                                                                        {
                                                                            @Override
                                                                            public void onOk()
                                                                            {
                                                                                PermissionUtils.openAppSettings(DisplayNameCardActivity.this);
                                                                                finish();
                                                                            }
                                                                        }
                                                                        , new ConfirmDialogFragment.CancelListener()
                                                                        {
                                                                            @Override
                                                                            public void onCancel()
                                                                            {
                                                                                finish();
                                                                            }
                                                                        });
                                dialogFragment.show(getSupportFragmentManager(), "");
                            }
                        }
                        else
                        {
                            // A grant builds the pager and back button here, because onCreate
                            // skipped setupViews while access was missing.
                            setupViews();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Forwards the original request code, permissions and results to the base class once the
        // posted work has been queued.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * @brief Activity生成時のコールバックメソッド
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, which looks up the pager, the tabs and the
        // back button in it.
        setContentView(R.layout.activity_display_name_card);

        // 連絡先の権限がOnになっているかチェックする
        if(PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS))
        {
            setupViews();
        }
        else
        {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("UI").withMessage("requestContactsPermission()").log();
            // Only the request is made here; the pager is built later by
            // onRequestPermissionsResult2 if access is granted.
            requestContactsPermission();
        }
    }

    /**
     * @brief Activity破棄時のコールバックメソッド
     *
     */
    @Override
    protected void onDestroy()
    {
        // The cached front and back images live only as long as this screen, a configuration
        // change aside. A later launch needs them written again. delete() on a missing file just
        // returns false.
        super.onDestroy();
        // A configuration change recreates this screen, which still needs the images.
        if(isChangingConfigurations())
        {
            return;
        }
        // キャッシュに作成された名刺表・裏画像を削除する
        File cache = new File(getCacheDir(), "name_card/surface.bmp");
        cache.delete();
        cache = new File(getCacheDir(), "name_card/back.bmp");
        cache.delete();
    }
}
