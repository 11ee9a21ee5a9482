// Small replacement for the RunDo undo/redo library.
package com.werdpressed.partisan.rundo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A headless fragment that records the host's text field as it changes and can undo and redo
 * those changes. Each change is one step; at most {@link #MAX_STEPS} steps are kept.
 */
public class RunDo extends Fragment {
    private static final String TAG = "RunDo";
    private static final int MAX_STEPS = 100;

    private final Deque<String> undoStack = new ArrayDeque<>();
    private final Deque<String> redoStack = new ArrayDeque<>();
    private final Watcher watcher = new Watcher();
    private TextLink textHost;
    private Callbacks callbacks;
    private EditText editText;
    private boolean restoring;

    /** Supplies the text field to watch. */
    public interface TextLink {
        /** Returns the host's text field, or null if there is none. */
        EditText getEditTextForRunDo();
    }

    /** Hears about undo and redo. */
    public interface Callbacks {
        /** Called after an undo changed the text. */
        void undoCalled();

        /** Called after a redo changed the text. */
        void redoCalled();
    }

    /** Finds or adds the fragment. */
    public static class Factory {
        /** Returns the RunDo fragment of the manager, adding it first if it is not there. */
        public static RunDo getInstance(FragmentManager fm) {
            RunDo runDo = (RunDo) fm.findFragmentByTag(TAG);
            if (runDo == null) {
                runDo = new RunDo();
                fm.beginTransaction().add(runDo, TAG).commitNow();
            }
            return runDo;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        textHost = context instanceof TextLink ? (TextLink) context : null;
        callbacks = context instanceof Callbacks ? (Callbacks) context : null;
        bind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the host is recreated, its field does not exist yet at attach time.
        bind();
    }

    @Override
    public void onDetach() {
        unbind();
        textHost = null;
        callbacks = null;
        super.onDetach();
    }

    /** Restores the text before the last change, if any. */
    public void undo() {
        if (step(undoStack, redoStack) && callbacks != null) {
            callbacks.undoCalled();
        }
    }

    /** Restores the text the last undo replaced, if any. */
    public void redo() {
        if (step(redoStack, undoStack) && callbacks != null) {
            callbacks.redoCalled();
        }
    }

    /** Moves one step: the present text goes onto {@code to}, the top of {@code from} is restored. */
    private boolean step(Deque<String> from, Deque<String> to) {
        bind();
        if (editText == null || from.isEmpty()) {
            return false;
        }
        push(to, editText.getText().toString());
        restore(from.pop());
        return true;
    }

    /** Forgets all undo and redo steps. */
    public void clearAllQueues() {
        undoStack.clear();
        redoStack.clear();
    }

    /** Starts watching the host's current field; history starts from its present text. */
    private void bind() {
        EditText field = textHost == null ? null : textHost.getEditTextForRunDo();
        if (field == editText) {
            return;
        }
        unbind();
        clearAllQueues();
        editText = field;
        if (editText != null) {
            editText.addTextChangedListener(watcher);
        }
    }

    private void unbind() {
        if (editText != null) {
            editText.removeTextChangedListener(watcher);
            editText = null;
        }
    }

    /** Sets the text without recording it, putting the caret at the end of the changed part. */
    private void restore(String text) {
        String old = editText.getText().toString();
        restoring = true;
        try {
            editText.setText(text);
        } finally {
            restoring = false;
        }
        int prefix = 0;
        int max = Math.min(old.length(), text.length());
        while (prefix < max && old.charAt(prefix) == text.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < max - prefix
                && old.charAt(old.length() - 1 - suffix) == text.charAt(text.length() - 1 - suffix)) {
            suffix++;
        }
        editText.setSelection(Math.min(text.length() - suffix, editText.length()));
    }

    private static void push(Deque<String> stack, String text) {
        stack.push(text);
        if (stack.size() > MAX_STEPS) {
            stack.removeLast();
        }
    }

    /** Records the text before each real change as one undo step. */
    private class Watcher implements TextWatcher {
        private String before;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            before = restoring ? null : s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int lengthBefore, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (before == null || restoring) {
                return;
            }
            if (!before.contentEquals(s)) {
                push(undoStack, before);
                redoStack.clear();
            }
            before = null;
        }
    }
}
