/*
 * Holds one eagerly built instance of each service, created when the class loads, and hands them
 * out through getters, so all callers share the same objects.
 */
package com.lormevio.accounting.service;

import com.lormevio.accounting.charge.ChargeRepository;

/**
 * Hands out the app's services, one instance of each.
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    /**
     * userService must stay declared before chargeService. Field initializers run in order and the
     * ChargeRepository is built with this field, so moving it below would pass null.
     */
    private final UserService userService = new UserService();
    /**
     * The ChargeSyncHelper given here is an empty anonymous implementation.
     */
    private final ChargeService chargeService = new ChargeRepository(userService, new ChargeSyncHelper() {
    });
    private final UserChargeService userChargeService = new UserChargeService();
    private final ChargeQueryService chargeQueryService = new ChargeQueryService();
    private final BooksTypeService booksTypeService = new BooksTypeService();
    private final StatisticsService statisticsService = new StatisticsService();
    private final BudgetService budgetService = new BudgetService();
    private final FundAccountService fundAccountService = new FundAccountService();
    private final LoanOwedService loanOwedService = new LoanOwedService();
    private final CreditExtraService creditExtraService = new CreditExtraService();
    private final FormService formService = new FormService();

    /**
     * Always returns the same instance; BudgetService and FormService reach other services through
     * it.
     */
    public static DataManager getInstance() {
        return INSTANCE;
    }

    public ChargeService getChargeService() {
        return chargeService;
    }

    public UserService getUserService() {
        return userService;
    }

    public UserChargeService getUserChargeService() {
        return userChargeService;
    }

    public ChargeQueryService getChargeQueryService() {
        return chargeQueryService;
    }

    public BooksTypeService getBooksTypeService() {
        return booksTypeService;
    }

    public StatisticsService getStatisticsService() {
        return statisticsService;
    }

    public BudgetService getBudgetService() {
        return budgetService;
    }

    public FundAccountService getFundAccountService() {
        return fundAccountService;
    }

    public LoanOwedService getLoanOwedService() {
        return loanOwedService;
    }

    public CreditExtraService getCreditExtraService() {
        return creditExtraService;
    }

    public FormService getFormService() {
        return formService;
    }
}
