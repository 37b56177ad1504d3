// Stand-in for the FragNav fragment navigator library (not served here); see README.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fragment navigator library the app was built with; written from its callers
 * (MainActivity). It keeps one stack of fragments per tab inside one container. Only the top
 * fragment of the current tab is shown: the others are hidden (their views are kept) and held at
 * STARTED, so the shown fragment gets onResume each time it comes back on screen and a hidden one
 * gets onPause.
 */
public class FragNavController {

    /** Gives the root fragment of a tab, asked the first time that tab is shown. */
    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    /** Told after each change of fragment. */
    public interface TransactionListener {
        // A switch to the tab at index, whose top fragment is now shown
        void onTabTransaction(Fragment fragment, int index);

        // A push, pop or clear on the current tab; fragment is the new top
        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    /** Kind of change reported to TransactionListener. REPLACE is not produced by this stand-in. */
    public enum TransactionType {
        PUSH, POP, REPLACE, CLEAR
    }

    /** Builder, made by newBuilder(Bundle, FragmentManager, int). */
    public static final class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private TransactionListener transactionListener;
        private RootFragmentListener rootListener;
        private int tabCount = 1;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder transactionListener(TransactionListener listener) {
            this.transactionListener = listener;
            return this;
        }

        // Also sets the number of tabs
        public Builder rootFragmentListener(RootFragmentListener rootListener, int tabCount) {
            this.rootListener = rootListener;
            this.tabCount = tabCount;
            return this;
        }

        // Shows tab 0. No listener is told of this first show.
        public FragNavController build() {
            FragNavController navigator = new FragNavController(fragmentManager, containerId, rootListener, transactionListener, tabCount);
            navigator.start(savedInstanceState);
            return navigator;
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final RootFragmentListener rootListener;
    private final TransactionListener transactionListener;
    // One stack per tab; an empty stack means the tab has not been shown yet
    private final List<List<Fragment>> stacks = new ArrayList<>();
    private int currentTab = 0;
    private int tagCounter = 0;

    private FragNavController(FragmentManager fragmentManager, int containerId, RootFragmentListener rootListener,
            TransactionListener transactionListener,
            int tabCount) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.rootListener = rootListener;
        this.transactionListener = transactionListener;
        for (int i = 0; i < tabCount; i++)
            stacks.add(new ArrayList<>());
    }

    /**
     * The saved state is accepted but not restored: the stacks always start fresh at tab 0.
     * Fragments the FragmentManager restored into the container are removed first, so they do not
     * lie under the new ones.
     */
    private void start(Bundle savedInstanceState) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (savedInstanceState != null) {
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored != null && restored.getId() == containerId)
                    transaction.remove(restored);
            }
        }
        Fragment root = rootListener.getRootFragment(0);
        stacks.get(0).add(root);
        transaction.add(containerId, root, newTag(0));
        run(transaction);
    }

    // Onto the current tab's stack
    public void pushFragment(Fragment fragment) {
        List<Fragment> stack = stacks.get(currentTab);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hide(transaction, top(stack));
        stack.add(fragment);
        transaction.add(containerId, fragment, newTag(currentTab));
        run(transaction);
        notify(fragment, TransactionType.PUSH);
    }

    // Pops the current tab's top fragment; does nothing at the root
    public void popFragment() {
        popTo(stacks.get(currentTab).size() - 1, TransactionType.POP);
    }

    // Down to the current tab's root; does nothing (and tells no one) at the root
    public void clearStack() {
        popTo(1, TransactionType.CLEAR);
    }

    // Remove the current tab's fragments above the given stack size (never the root) and show the new top
    private void popTo(int size, TransactionType type) {
        List<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1)
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > size)
            transaction.remove(stack.remove(stack.size() - 1));
        Fragment newTop = top(stack);
        show(transaction, newTop);
        run(transaction);
        notify(newTop, type);
    }

    public boolean isRootFragment() {
        return stacks.get(currentTab).size() <= 1;
    }

    public int getCurrentStackIndex() {
        return currentTab;
    }

    // Asks for the tab's root fragment the first time it is shown
    public void switchTab(int index) {
        List<Fragment> newStack = stacks.get(index);
        if (index != currentTab) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            hide(transaction, top(stacks.get(currentTab)));
            if (newStack.isEmpty()) {
                Fragment root = rootListener.getRootFragment(index);
                newStack.add(root);
                transaction.add(containerId, root, newTag(index));
            } else {
                show(transaction, top(newStack));
            }
            currentTab = index;
            run(transaction);
        }
        // A switch to the tab already shown changes nothing but is still reported
        if (transactionListener != null)
            transactionListener.onTabTransaction(top(newStack), index);
    }

    private static Fragment top(List<Fragment> stack) {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // Unique tag, so callers can find the fragment again with findFragmentByTag(getTag())
    private String newTag(int tab) {
        return "tab" + tab + "_frag" + (++tagCounter);
    }

    private static void hide(FragmentTransaction transaction, Fragment fragment) {
        if (fragment == null)
            return;
        transaction.hide(fragment);
        // Capped at STARTED, so the hidden fragment is paused
        transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
    }

    private static void show(FragmentTransaction transaction, Fragment fragment) {
        if (fragment == null)
            return;
        transaction.show(fragment);
        transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
    }

    /**
     * Commits and runs the transaction at once, so the fragments exist (and can be found by tag)
     * when this returns. When called while the FragmentManager is already executing transactions,
     * e.g. from a fragment's onResume, the transaction stays queued and the manager runs it as
     * soon as it is done. State loss is allowed, since the saved state is not restored anyway.
     */
    private void run(FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException ex) {
            // Already executing transactions: the queued one runs when those are done. Any other
            // failure is passed on.
            String message = ex.getMessage();
            if (message == null || !message.contains("already executing"))
                throw ex;
        }
    }

    private void notify(Fragment fragment, TransactionType type) {
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(fragment, type);
    }
}
