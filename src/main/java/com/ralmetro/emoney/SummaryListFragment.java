/*
 * Adds a summary header above the list from MainListFragment, showing income, expenses and balance
 * for one date range, with a period spinner and previous/next arrows. The range starts as the
 * current month, can be restored from saved state or from the arguments bundle, and is replaced
 * through onPeriodSelected, which redraws the header and passes the range on to the host activity.
 * The arrows only hand a neighbouring range to the spinner's PeriodListAdapter. Tapping the
 * header, or activating a header position, sends a Filter for the range to filterListener.
 */
package com.ralmetro.emoney;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transactions;

public class SummaryListFragment extends MainListFragment implements PeriodListAdapter.OnPeriodSelectedListener {

    protected View summaryView = null;
    protected View summaryContainerView = null;
    protected Spinner periodTypeSpinner = null;
    protected TextView periodValueText = null;
    protected TextView incomeText = null;
    protected TextView expenseText = null;
    protected TextView balanceText = null;
    /**
     * Set to the current month in the constructor, so the header has a range before any saved
     * state is applied.
     */
    protected DateRange dateRange = null;
    protected View nextPeriodButton = null;
    protected View prevPeriodButton = null;

    public SummaryListFragment() {
        super();
        dateRange = new DateRange(RangeType.CURRENT_MONTH);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the framework supplies no saved state, a bundle stored in the arguments under
        // "savedInstanceState" is used instead; getArguments() must be non-null here, or this line
        // throws.
        if (savedInstanceState == null && getArguments().containsKey("savedInstanceState")) {
            savedInstanceState = getArguments().getBundle("savedInstanceState");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("date_range")) {
            dateRange = new DateRange(savedInstanceState.getBundle("date_range"));
        }
        // The header is inflated from R.layout.summary_item with no parent and added to the list
        // as a selectable header before the superclass setup runs.
        summaryView = getLayoutInflater(savedInstanceState).inflate(R.layout.summary_item, null);
        summaryContainerView = summaryView.findViewById(R.id.summaryContainer);
        periodTypeSpinner = (Spinner) summaryView.findViewById(R.id.PeriodType);
        periodValueText = (TextView) summaryView.findViewById(R.id.PeriodValue);
        incomeText = (TextView) summaryView.findViewById(R.id.Income);
        expenseText = (TextView) summaryView.findViewById(R.id.Expense);
        balanceText = (TextView) summaryView.findViewById(R.id.Balance);
        prevPeriodButton = summaryView.findViewById(R.id.prevPeriod);
        nextPeriodButton = summaryView.findViewById(R.id.nextPeriod);
        PeriodListAdapter.bindSpinner(getActivity(), periodTypeSpinner, dateRange, SummaryListFragment.this);
        getListView().addHeaderView(summaryView, null, true);
        summaryView.findViewById(R.id.summaryContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A header tap acts as a click on position 0 with id -1, but only while no list
                // items are checked, so it does nothing during a multi-selection.
                if (getListView().getCheckedItemCount() == 0) {
                    onListItemClick(getListView(), summaryView, 0, -1);
                }
            }
        });
        // The three value groups become transparent and non-clickable, so they don't consume the
        // tap, and it reaches the listener on summaryContainer.
        View v = summaryView.findViewById(R.id.BalanceGroup);
        v.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
        v.setClickable(false);
        v = summaryView.findViewById(R.id.IncomeGroup);
        v.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
        v.setClickable(false);
        v = summaryView.findViewById(R.id.ExpenseGroup);
        v.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
        v.setClickable(false);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dateRange != null)
            outState.putBundle("date_range", dateRange.toBundle());
    }

    @Override
    public void setActivateOnItemClick(boolean active) {
        super.setActivateOnItemClick(active);
        // Multiple modal choice mode is set whatever value active has.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // In activate mode the indicator is INVISIBLE, so it keeps its space for
        // setActivatedPosition to reveal; otherwise GONE removes it from the layout.
        summaryView.findViewById(R.id.selectedIndicator).setVisibility(
                activateOnItemClick ? View.INVISIBLE : View.GONE);
        // In activate mode the period arrows are hidden; otherwise they step the spinner to the
        // previous or next range.
        if (prevPeriodButton != null) {
            if (activateOnItemClick)
                prevPeriodButton.setVisibility(View.GONE);
            else {
                prevPeriodButton.setVisibility(View.VISIBLE);
                prevPeriodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateAdapterRange(dateRange.getPreviousRange());
                    }
                });
            }
        }
        if (nextPeriodButton != null) {
            if (activateOnItemClick)
                nextPeriodButton.setVisibility(View.GONE);
            else {
                nextPeriodButton.setVisibility(View.VISIBLE);
                nextPeriodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateAdapterRange(dateRange.getNextRange());
                    }
                });
            }
        }
        // Reapplies the header state, which also hides an arrow when there is no range in that
        // direction.
        updateSummary();
    }

    @Override
    protected void setActivatedPosition(int position) {
        super.setActivatedPosition(position);
        // Any position below the header count is the summary header; selecting it sends a Filter
        // covering the whole current range to filterListener, if one is set.
        if (position < getListView().getHeaderViewsCount() && filterListener != null) {
            Filter f = new Filter(dateRange);
            filterListener.onFilterSelected(f);
        }
        if (activateOnItemClick) {
            View v = summaryView.findViewById(R.id.selectedIndicator);
            // Only position 0 shows the indicator, and its pressed color is reapplied on each
            // call.
            v.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
            v.setBackgroundColor(getResources().getColor(R.color.pressed_maintheme));
        }
    }

    /**
     * Sums the transactions in the current range and colors the header by the sign of the balance:
     * zero gets the neutral colors, a negative balance the expense text color on the negative
     * background, a positive balance the income text color on the positive background.
     */
    public void updateSummary() {
        Transactions transactions = new Transactions(new Filter(dateRange));
        incomeText.setText(transactions.sumIncome().toString());
        expenseText.setText(transactions.sumExpenses().toString());
        int backgroundColor = 0;
        int textColor = 0;
        Resources res = getActivity().getResources();
        Money balance = transactions.sumAll();
        if (balance.isZero()) {
            backgroundColor = R.color.neutral_balance_background;
            textColor = R.color.balance_text;
        } else if (balance.isNegative()) {
            backgroundColor = R.color.negative_balance_background;
            textColor = R.color.expense_text;
        } else if (balance.isPositive()) {
            backgroundColor = R.color.positive_balance_background;
            textColor = R.color.income_text;
        }
        summaryContainerView.setBackgroundColor(res.getColor(backgroundColor));
        balanceText.setTextColor(getActivity().getResources().getColor(textColor));
        balanceText.setText(balance.toString());
        if (dateRange != null) {
            periodValueText.setText(dateRange.describe(getActivity()));
            periodTypeSpinner.setVisibility(View.VISIBLE);
            periodValueText.setVisibility(View.VISIBLE);
        } else {
            periodTypeSpinner.setVisibility(View.GONE);
            periodValueText.setVisibility(View.GONE);
        }
        if (activateOnItemClick) {
            prevPeriodButton.setVisibility(View.GONE);
            nextPeriodButton.setVisibility(View.GONE);
        } else {
            // An arrow becomes INVISIBLE, keeping its space, when there is no range or the range
            // has no neighbour in that direction.
            prevPeriodButton.setVisibility(dateRange == null || dateRange.getPreviousRange() == null ? View.INVISIBLE : View.VISIBLE);
            nextPeriodButton.setVisibility(dateRange == null || dateRange.getNextRange() == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onPeriodSelected(DateRange range) {
        dateRange = range;
        updateSummary();
        // Forwards the range to the host activity only when the activity also listens for period
        // changes.
        if (getActivity() instanceof PeriodListAdapter.OnPeriodSelectedListener) {
            ((PeriodListAdapter.OnPeriodSelectedListener) getActivity()).onPeriodSelected(range);
        }
    }

    protected void updateAdapterRange(DateRange newRange) {
        // Does nothing when the spinner has no adapter yet or there is no neighbouring range, so
        // an arrow never sets a null selection.
        if (periodTypeSpinner.getAdapter() != null && newRange != null) {
            ((PeriodListAdapter) periodTypeSpinner.getAdapter()).setSelectedRange(newRange);
        }
    }

}
