/*
 * Shows a dialog with a name field that creates a folder, creates a video mark from received url,
 * title and author data, or renames an existing item, depending on the dialogType passed to
 * newInstance. onCreate reads the arguments back, onCreateView builds the view, and initDialog
 * loads the parent or edited item from MarkRepository. OK sends the trimmed name to the matching
 * handler, which writes to MarkRepository and broadcasts an update or finish command. In add-mark
 * mode Cancel also sends finish.
 */
package com.md.videomarks.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.md.videomarks.Consts;
import com.md.videomarks.R;
import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;
import com.md.videomarks.model.ReceivedInfo;

public class DialogAddFolder extends DialogFragment {

    private Context context;
    private int dialogType;             // тип диалога
    private int markId;                 // id - для редактора закладки
    private int parentId;               // id - папки родителя

    private String receivedUrl;
    private String receivedTitle;
    private String receivedAuthorName;
    private String receivedAuthorUrl;

    private MarkItem parentItem;
    private MarkItem editItem;

    private TextView tvDialogTitle;
    private EditText etName;
    private TextView tvUrl;



    /**
     * ri's getters are called in every mode, so ri must not be null even for folder or edit
     * dialogs. Values go into the arguments bundle, so a recreated fragment still knows its mode.
     */
    public static DialogAddFolder newInstance(int dialogType, int markId, int parentId, ReceivedInfo ri) {
        DialogAddFolder dialogFragment = new DialogAddFolder();
        Bundle bundle = new Bundle();
        bundle.putInt("dialogType", dialogType);
        bundle.putInt("markId", markId);                                        // id - для редактора закладки
        bundle.putInt("parentId", parentId);                                    // id - папки родителя
        bundle.putString("receivedUrl", ri.getUrl());
        bundle.putString("receivedTitle", ri.getName());
        bundle.putString("receivedAuthorName", ri.getAuthorName());
        bundle.putString("receivedAuthorUrl", ri.getAuthorUrl());
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            dialogType = getArguments().getInt("dialogType");
            markId = getArguments().getInt("markId");                             // id - для редактора закладки
            parentId = getArguments().getInt("parentId");                         // id - папки родителя
            receivedUrl = getArguments().getString("receivedUrl");
            receivedTitle = getArguments().getString("receivedTitle");
            receivedAuthorName = getArguments().getString("receivedAuthorName");
            receivedAuthorUrl = getArguments().getString("receivedAuthorUrl");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The context is set here before initDialog and the OK handlers use it.
        context = getContext();

        View rootView = inflater.inflate(R.layout.dialog_add_folder, null);

        tvDialogTitle = rootView.findViewById(R.id.tv_dialog_title);
        etName = rootView.findViewById(R.id.et_name);
        tvUrl = rootView.findViewById(R.id.tv_url);

        // фокус на поле ввода и показ клавиатуры после отрисовки
        etName.post(new Runnable() {
            @Override
            public void run() {
                etName.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(etName, 0);
            }
        });


        // initDialog fills views, so it has to run after the findViewById calls above.
        initDialog();

        Button btnOk = rootView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlerOk();
            }
        });

        Button btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling an add-mark dialog sends the same finish command as a successful add.
                if (dialogType == Consts.DIALOG_ADD_MARK) {
                    sendAction("com.md.videomarks_finish");
                }

                dismiss();
            }
        });

        return rootView;
    }

    /**
     * инициализация диалогового окна
     */
    private void initDialog() {
        // The add modes load the parent folder, and the edit mode loads the item being renamed.
        // Any other dialogType leaves both items null.
        switch (dialogType) {
            case Consts.DIALOG_ADD_FOLDER:                          // добавляем папку
                tvDialogTitle.setText(context.getString(R.string.add_folder));
                parentItem = MarkRepository.getItem(context, parentId);
                break;

            case Consts.DIALOG_ADD_MARK:                            // добавляем закладку
                tvDialogTitle.setText(context.getString(R.string.add_mark));
                etName.setText(receivedTitle);
                // Puts the cursor after the prefilled text so typing continues at the end.
                etName.setSelection(etName.getText().length());
                tvUrl.setText(receivedUrl);
                tvUrl.setVisibility(View.VISIBLE);
                parentItem = MarkRepository.getItem(context, parentId);
                break;

            case Consts.DIALOG_EDIT_MARK:                           // редактируем любую папку или закладку
                editItem = MarkRepository.getItem(context, markId);
                tvDialogTitle.setText(context.getString(R.string.edit));
                etName.setText(editItem.getName());
                etName.setSelection(etName.getText().length());
                break;
        }
    }

    private void handlerOk() {
        String name = etName.getText().toString().trim();       // как минимум это имя - обязательно

        // After trimming, a name of only spaces counts as empty: nothing is written and the dialog
        // stays open.
        if (!name.equals("")) {
            switch (dialogType) {
                case Consts.DIALOG_ADD_FOLDER:          // нужно добавить папку
                    handlerAddFolder(name);
                    break;

                case Consts.DIALOG_ADD_MARK:            // нужно добавить закладку
                    handlerAddMark(name);
                    break;

                case Consts.DIALOG_EDIT_MARK:           // нужно отредактировать закладку
                    handlerEditMark(name);
                    break;
            }

            dismiss();
        }
    }

    /**
     * добавляем папку в БД
     * отсылаем команду на обновление курсора
     *
     * @param name: имя папки
     */
    private void handlerAddFolder(String name) {
        // определяем следующий id
        int id = MarkRepository.getMaxId(context) + 1;

        // полное имя категории - folderId_folderId_folderId
        String fullId = parentItem.getFullId().equals("") ?
                String.valueOf(id) : String.format("%s_%s",
                parentItem.getFullId(), id);

        // The id is one more than the largest stored id. For parent fullId "3_7" and new id 12,
        // fullId becomes "3_7_12"; under a parent with an empty fullId it is just "12". Folders
        // get empty url and author fields.
        MarkItem item = new MarkItem(
                id,
                parentId,
                fullId,
                Consts.MARK_TYPE_FOLDER,
                name,
                "",
                "",
                "",
                false);
        // The insert happens before the broadcast, so a receiver that reloads sees the new folder.
        MarkRepository.insertItem(context, item);

        sendAction("com.md.videomarks_update");
    }

    /**
     * добавляем закладку в БД
     * отсылаем команду на закрытие активности
     *
     * @param name: имя закладки
     */
    private void handlerAddMark(String name) {
        // определяем следующий id
        int id = MarkRepository.getMaxId(context) + 1;

        // полное имя категории
        String fullId = parentItem.getFullId().equals("") ?
                String.valueOf(id) : String.format("%s_%s",
                parentItem.getFullId(), id);

        // Same id and fullId rule as for folders. With a root parent and a largest id of 4, the
        // mark gets id 5 and fullId "5".
        MarkItem markItem = new MarkItem(id, parentId, fullId, Consts.MARK_TYPE_VIDEO,
                name, receivedUrl, receivedAuthorName, receivedAuthorUrl, false);
        MarkRepository.insertItem(context, markItem);

        sendAction("com.md.videomarks_finish");
    }

    /**
     * отредактированную закладку записываем в БД
     * отсылаем команду на обновление курсора
     *
     * @param name: новое имя
     */
    private void handlerEditMark(String name) {
        // Only the name changes; id, parent and fullId stay, so the item keeps its place in the
        // tree.
        editItem.setName(name);
        MarkRepository.updateItem(context, editItem);

        sendAction("com.md.videomarks_update");
    }

    /**
     * The command travels in the "DO" extra of a local broadcast on the intent action that
     * DialogSortBy also uses. getActivity must still return the activity at that point.
     */
    private void sendAction(String action) {
        Intent intent = new Intent("com.md.videomarks.intent.main");
        intent.putExtra("DO", action);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

}
