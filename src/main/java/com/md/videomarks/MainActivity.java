/*
 * The main screen keeps a stack of list pages in a ViewPager. Tapping a folder, Favorites, Authors
 * or an author, or submitting a search, appends a page for that level, and back steps one page
 * left. Each page's ListView is tagged with its level: loadItems chooses the repository query from
 * that tag, and reloadPages rebuilds every page from it after local broadcasts or edits, with
 * changed also writing the back-up file. Long-press selection on a page can rename, delete, star
 * or take items, and movingIds keeps the taken ids across pages until "place here" is chosen at a
 * folder level.
 */
package com.md.videomarks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.md.videomarks.adapter.MyAdapterMarks;
import com.md.videomarks.adapter.MyPagerAdapter;
import com.md.videomarks.dialog.DialogAddFolder;
import com.md.videomarks.dialog.DialogSortBy;
import com.md.videomarks.helper.YouTubeHelper;
import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;
import com.md.videomarks.model.ReceivedInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: each opened level (the root, a folder, Favorites, Authors, an author or a
 * search) is a ListView page of the ViewPager. Started with a shared link, it also shows the
 * dialog that adds the link as a mark.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Request code for the storage permission, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 1;

    private ViewPager viewPager;
    private MyPagerAdapter pagerAdapter;
    /**
     * The pages, in pager order; each page's tag is the item whose level it shows.
     */
    private List<ListView> pages = new ArrayList<>();
    /**
     * Ids of the items taken to be moved, until they are placed; null when none are taken.
     */
    private List<Integer> movingIds;
    /**
     * True when the screen was launched by ACTION_SEND with plain text; on the finish broadcast it
     * decides between closing and reloading.
     */
    private boolean startedByShare;

    /**
     * Listens on the local action "com.md.videomarks.intent.main"; the "DO" extra picks the
     * reaction, and a missing or unknown value does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("DO");
            if ("com.md.videomarks_update".equals(action)) {
                // An update reloads the pages and exports them.
                changed();
            } else if ("com.md.videomarks_import_done".equals(action)) {
                // A finished import only reloads; nothing is exported.
                reloadPages();
            } else if ("com.md.videomarks_restart".equals(action)) {
                // recreate builds the screen anew, so the page stack starts again from the root
                // page made in onCreate.
                recreate();
            } else if ("com.md.videomarks_finish".equals(action)) {
                // The screen that received the link closes; a main screen behind it shows the mark.
                if (startedByShare) {
                    // The marks are exported before this screen closes, because a shared-link
                    // screen has no later chance to do it.
                    Utils.exportMarksToStorage(getApplicationContext());
                    finish();
                } else {
                    reloadPages();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The menu is rebuilt on each page change, so "add folder" and "place here" follow the
        // level of the page now shown.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
        // Id -1 is the root; its page becomes page 0.
        openLevel(MarkRepository.getItem(this, -1));

        // Registered here and unregistered in onDestroy; while registered, a screen still receives
        // every update sent by other screens.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.md.videomarks.intent.main"));

        // The import runs only with write permission; otherwise it waits for the answer in
        // onRequestPermissionsResult.
        if (Utils.selfPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            importMarks();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }

        Intent intent = getIntent();
        startedByShare = Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType());
        // A screen rebuilt with saved state, for example after recreate, does not look the link up
        // again and so does not show a second dialog.
        if (startedByShare && savedInstanceState == null) {
            GetInfoTask task = new GetInfoTask();
            task.init(intent.getStringExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_SUBJECT));
            task.execute();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array (a cancelled request) or a refusal skips the import, and the
        // screen keeps working from the local store.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            importMarks();
        }
    }

    /**
     * On a fresh install the marks are read back from the back-up file; the import flag that this
     * sets lets later changes be exported.
     */
    private void importMarks() {
        // A false importState means no import has happened on this install yet.
        if (!Utils.importState(this)) {
            Utils.importMarksFromStorage(getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves one page left without animation. The pages to the right stay until the next
        // openLevel drops them, so they can still be swiped back to.
        int current = viewPager.getCurrentItem();
        if (current > 0) {
            viewPager.setCurrentItem(current - 1, false);
        } else {
            super.onBackPressed();
        }
    }

    private MarkItem currentLevel() {
        // The level of the page shown is the tag of that page.
        return (MarkItem) pages.get(viewPager.getCurrentItem()).getTag();
    }

    /**
     * Folders can be added and items placed only at the root or in a user folder.
     */
    private boolean isFolderLevel(MarkItem level) {
        return level.getId() == -1 || level.getType() == Consts.MARK_TYPE_FOLDER;
    }

    private List<MarkItem> loadItems(MarkItem level) {
        // The sort order comes from preferences, default SORT_BY_DATE_ASK; the Authors list
        // ignores it.
        int sortBy = Utils.readPreferenceInt(this, R.string.pref_key_sort_by, Consts.SORT_BY_DATE_ASK);
        // The root item has the Authors folder's type, so it is told apart by its id.
        if (level.getId() == -1) {
            return MarkRepository.getItemsByParentId(this, -1, sortBy);
        }
        switch (level.getType()) {
            case Consts.MARK_TYPE_FOLDER_FAVORITES:
                return MarkRepository.getItemsByFavorite(this, sortBy);
            case Consts.MARK_TYPE_FOLDER_AUTHORS:
                return MarkRepository.getAuthors(this);
            case Consts.MARK_TYPE_AUTHOR:
                // A search page stores its query as the author name (see onQueryTextSubmit), so
                // author and search pages both list matches for that text.
                return MarkRepository.searchItemsByStr(this, level.getAuthorName(), sortBy);
            default:
                // Any other level, such as a user folder, lists its children by parent id.
                return MarkRepository.getItemsByParentId(this, level.getId(), sortBy);
        }
    }

    /**
     * Shows the level as a new page after the current one; the pages past the current one are
     * dropped first.
     */
    private void openLevel(MarkItem level) {
        int current = viewPager.getCurrentItem();
        // Removal runs from the end so index i stays valid in both lists. With pages 0 to 3 and
        // page 1 current, pages 3 and 2 go and the new page becomes page 2.
        for (int i = pages.size() - 1; i > current; i--) {
            pagerAdapter.delPage(i);
            pages.remove(i);
        }

        final ListView listView = new ListView(this);
        listView.setTag(level);
        // Each page gets its own adapter; reloadPages swaps it for a fresh one.
        listView.setAdapter(new MyAdapterMarks(this, loadItems(level)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem((MarkItem) parent.getItemAtPosition(position));
            }
        });
        // A long press starts an action mode whose callbacks go to this page's SelectionListener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new SelectionListener(listView));

        pages.add(listView);
        pagerAdapter.addPage(listView);
        // The pager is told of the new page before it is selected, so the selected index is within
        // its count.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(pages.size() - 1, false);
    }

    private void openItem(MarkItem item) {
        if (item.getType() == Consts.MARK_TYPE_VIDEO) {
            // A mark opens its URL in any app that handles ACTION_VIEW; every other type opens as
            // a level.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
        } else {
            openLevel(item);
        }
    }

    /**
     * Reloads every page, so the counts of the levels behind the current one follow too.
     */
    private void reloadPages() {
        for (ListView listView : pages) {
            listView.setAdapter(new MyAdapterMarks(this, loadItems((MarkItem) listView.getTag())));
        }
    }

    private void changed() {
        reloadPages();
        // Used after edits made on this screen: reload first, then write the back-up file.
        Utils.exportMarksToStorage(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search page is an author level: both list searchItemsByStr for their text.
                openLevel(new MarkItem(0, 0, "", Consts.MARK_TYPE_AUTHOR, query, "", query, "", false));
                // Drops focus from the search field once the results page is open.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView; nothing is searched until the
                // query is submitted.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean folderLevel = isFolderLevel(currentLevel());
        menu.findItem(R.id.action_add_folder).setVisible(folderLevel);
        // "Place here" shows only at a folder level while items have been taken.
        menu.findItem(R.id.action_place_here).setVisible(folderLevel && movingIds != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_folder:
                // The new folder's parent is the level shown, which is -1 at the root.
                DialogAddFolder.newInstance(Consts.DIALOG_ADD_FOLDER, 0, currentLevel().getId(), new ReceivedInfo())
                        .show(getSupportFragmentManager(), "dialog");
                return true;
            case R.id.action_place_here:
                placeMovingItems();
                return true;
            case R.id.action_sort_by:
                DialogSortBy.newInstance().show(getSupportFragmentManager(), "dialog");
                return true;
            case R.id.action_thumb_size:
                showThumbSizeDialog();
                return true;
            case R.id.action_share:
                Utils.shareApp(this);
                return true;
            case R.id.action_more_apps:
                Utils.moreApp(this);
                return true;
            case R.id.action_privacy:
                Utils.privacy(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sizes 1, 2 and 3 are small, medium and large; new adapters read the saved size.
     */
    private void showThumbSizeDialog() {
        // The default size is 2. The checked row is size minus one, so size 2 checks row 1.
        final int thumbSize = Utils.readPreferenceInt(this, R.string.pref_key_thumb_size, 2);
        new AlertDialog.Builder(this)
                .setTitle(R.string.thumb_size)
                .setSingleChoiceItems(R.array.thumb_sizes, thumbSize - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is zero-based, so picking row 2 saves size 3. Picking the current
                        // size changes nothing; any other size recreates the screen so the new
                        // adapters read it.
                        if (which + 1 != thumbSize) {
                            Utils.savePreferenceInt(MainActivity.this, R.string.pref_key_thumb_size, which + 1);
                            recreate();
                        }
                    }
                })
                .show();
    }

    /**
     * Moves the taken items into the level shown. An item is not moved into itself or into a
     * folder inside it.
     */
    private void placeMovingItems() {
        // The target is read again from the repository by the id of the level shown.
        MarkItem newParent = MarkRepository.getItem(this, currentLevel().getId());
        for (int id : movingIds) {
            // An item deleted after it was taken comes back null and is skipped.
            MarkItem item = MarkRepository.getItem(this, id);
            // An underscore ends both full ids. Moving "3" into "3_4" is skipped because "3_4_"
            // starts with "3_", while moving "3" into "31" goes ahead because "31_" does not.
            if (item != null && !(newParent.getFullId() + "_").startsWith(item.getFullId() + "_")) {
                MarkRepository.moveItem(this, item, newParent);
            }
        }
        // The taken set is cleared even when some items were skipped.
        movingIds = null;
        invalidateOptionsMenu();
        changed();
    }

    /**
     * Long-pressed rows of one page: the adapter's selection is what is highlighted and acted on.
     */
    private class SelectionListener implements AbsListView.MultiChoiceModeListener {
        /**
         * The page this listener serves; the adapter is read from it on each call, so the adapter
         * set by reloadPages is used.
         */
        private ListView listView;

        SelectionListener(ListView listView) {
            this.listView = listView;
        }

        private MyAdapterMarks adapter() {
            return (MyAdapterMarks) listView.getAdapter();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int type = adapter().getItem(position).getType();
            // Only user folders and marks can be selected.
            if (type == Consts.MARK_TYPE_FOLDER || type == Consts.MARK_TYPE_VIDEO) {
                adapter().selectView(position, checked);
            } else if (checked) {
                // A checked row of another type, such as Favorites or Authors, is unchecked again,
                // so the ListView's check marks agree with the adapter's selection.
                listView.setItemChecked(position, false);
            }
            // The count in the title comes from the adapter, not from the ListView.
            mode.setTitle(getString(R.string.selected, adapter().getSelectedCount()));
            // invalidate runs onPrepareActionMode again, so "rename" follows the new count.
            mode.invalidate();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Rename is shown only when exactly one row is selected.
            menu.findItem(R.id.action_rename).setVisible(adapter().getSelectedCount() == 1);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            MyAdapterMarks adapter = adapter();
            SparseBooleanArray selected = adapter.getSelectedPositions();
            switch (menuItem.getItemId()) {
                case R.id.action_rename:
                    // With one row selected, keyAt(0) is its position.
                    MarkItem item = adapter.getItem(selected.keyAt(0));
                    // The edit dialog gets the item's id and parent id; folders and marks both go
                    // through it.
                    DialogAddFolder.newInstance(Consts.DIALOG_EDIT_MARK, item.getId(), item.getParentId(),
                            new ReceivedInfo()).show(getSupportFragmentManager(), "dialog");
                    break;

                case R.id.action_delete:
                    // From the last position down, so delItem leaves the earlier positions as they are.
                    for (int i = selected.size() - 1; i >= 0; i--) {
                        // The item is read and deleted from storage before delItem takes it out of
                        // the adapter at that position.
                        deleteItem(adapter.getItem(selected.keyAt(i)));
                        adapter.delItem(selected.keyAt(i));
                    }
                    break;

                case R.id.action_star:
                    for (int i = 0; i < selected.size(); i++) {
                        MarkItem mark = adapter.getItem(selected.keyAt(i));
                        // Only marks are starred; selected folders are passed over.
                        if (mark.getType() == Consts.MARK_TYPE_VIDEO) {
                            // The flag is flipped on the adapter's own item, saved, and then the
                            // row is updated to match.
                            mark.setFavorite(!mark.isFavorite());
                            MarkRepository.favoriteItem(MainActivity.this, mark);
                            adapter.favoriteItem(selected.keyAt(i), mark.isFavorite());
                        }
                    }
                    break;

                case R.id.action_move:
                    // Taking items replaces any set taken before; nothing is stored until they are
                    // placed.
                    movingIds = new ArrayList<>();
                    for (int i = 0; i < selected.size(); i++) {
                        movingIds.add(adapter.getItem(selected.keyAt(i)).getId());
                    }
                    Toast.makeText(MainActivity.this, getString(R.string.moving, movingIds.size()),
                            Toast.LENGTH_LONG).show();
                    // Rebuilds the menu so "place here" can show.
                    invalidateOptionsMenu();
                    break;

                default:
                    // An unknown item returns false and leaves the action mode open.
                    return false;
            }
            // Finishing the mode calls onDestroyActionMode, which clears the adapter's selection.
            mode.finish();
            // Only delete and star have changed stored marks at this point, so only they reload
            // and export.
            if (menuItem.getItemId() == R.id.action_delete || menuItem.getItemId() == R.id.action_star) {
                changed();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter().removeSelection();
        }
    }

    /**
     * Deletes the item with all that lies inside it, and their kept thumbnails.
     */
    private void deleteItem(MarkItem item) {
        // Every stored item is scanned; a child is one whose full id starts with this item's full
        // id plus "_". For item "3", the thumbnails of "3_4" and "3_4_5" are removed, but not the
        // one of "31".
        for (MarkItem child : MarkRepository.getAllItems(this)) {
            if (child.getFullId().startsWith(item.getFullId() + "_")) {
                Utils.deleteBmpFromSD(this, child.getId());
            }
        }
        // The item's own thumbnail goes last, after its children's.
        Utils.deleteBmpFromSD(this, item.getId());
        MarkRepository.deleteItem(this, item);
    }

    /**
     * Looks up the shared link's details off the main thread, then shows the dialog that adds it
     * as a mark at the root.
     */
    private class GetInfoTask extends AsyncTask<Void, Void, ReceivedInfo> {
        private String url;
        private String subject;

        /**
         * Must be called before execute, because doInBackground reads these fields.
         */
        public void init(String url, String subject) {
            this.url = url;
            this.subject = subject;
        }

        @Override
        protected ReceivedInfo doInBackground(Void... voids) {
            // Runs off the main thread; a null result is handled in onPostExecute.
            return YouTubeHelper.getInfo(url);
        }

        @Override
        protected void onPostExecute(ReceivedInfo ri) {
            super.onPostExecute(ri);
            if (ri == null) {
                // The site had no details: the mark keeps the link, with "unknown" as its author,
                // the name that the Authors folder leaves out.
                ri = new ReceivedInfo();
                ri.setUrl(url);
                // The name falls back from the shared subject to the link itself.
                ri.setName(subject != null ? subject : url);
                ri.setAuthorName("unknown");
                ri.setAuthorUrl("");
            }
            // No dialog is shown once the screen is finishing, for example when the user left
            // during the lookup.
            if (!isFinishing()) {
                // The new mark goes to the root, with parent id -1.
                DialogAddFolder.newInstance(Consts.DIALOG_ADD_MARK, 0, -1, ri)
                        .show(getSupportFragmentManager(), "dialog");
            }
        }
    }
}
