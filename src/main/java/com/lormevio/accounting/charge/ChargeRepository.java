/*
 * Reads and writes charge records, their member rows, fund accounts, auto configs and image rows
 * in the local database through ORMLite DAOs, and returns most results as RxJava Observables whose
 * work runs when they are subscribed. Each write first waits for the Long that VersionProvider
 * emits for the user, then stamps every row it touches with that value plus one and the current
 * time. It also records an operation type: 0 when a row is created, 1 when it is changed, and 2
 * when a delete method marks it, with no row ever removed. Most charge writes synchronize on the
 * UserCharge class, and multi-row writes run in a database transaction. The private helpers
 * saveChargeMembers, saveChargeImage and saveAutoConfigImage run after a charge write to bring its
 * member and image rows into line with the new charge state.
 */
package com.lormevio.accounting.charge;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.ChargeSyncHelper;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.data.CreditRepaymentCharge;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.data.LoanOwedCharge;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.ImageUtils;
import com.lormevio.accounting.utils.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements ChargeService without caching any database handle: every operation asks DBHelper for
 * its instance with the context it was given, so the only state held here is the three objects
 * passed in or built by the constructor.
 */
public class ChargeRepository implements ChargeService {

    /**
     * Created once per repository; errors are logged here before they are rethrown, emitted
     * through onError or turned into a 0 result.
     */
    private Logger logger;
    /**
     * Supplies, per user id, the base number that each write increments by one and stamps on the
     * rows it changes.
     */
    private VersionProvider versionProvider;
    private ChargeSyncHelper syncHelper;

    public ChargeRepository(VersionProvider versionProvider, ChargeSyncHelper syncHelper) {
        this.logger = new Logger();
        this.versionProvider = versionProvider;
        this.syncHelper = syncHelper;
    }

    /**
     * Marks the given charge with operation type 2 once the version arrives, then has
     * saveChargeMembers mark its member rows the same way. The emitted count adds the charge row
     * to the member rows; for a charge with three member rows the result is 1 + 3 = 4. A
     * SQLException is wrapped in a RuntimeException, which map delivers to the subscriber as
     * onError.
     */
    @Override
    public Observable<Integer> deleteChargeRecord(Context context, @NonNull final UserCharge userCharge) {
        // The callbacks run later, so they capture the application-wide Context rather than the
        // caller's.
        final Context tmp = context.getApplicationContext();
        // userCharge.getUser() must be non-null here, because its id chooses whose version
        // sequence is used.
        Observable<Long> version = versionProvider.getVersion(tmp, userCharge.getUser().getUserId());
        return version.map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                // Shared class-level lock, so charge writes from this repository in the same
                // process run one at a time.
                synchronized (UserCharge.class) {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    try {
                        // If the provider emits 41, the charge and every member row it touches are
                        // written with version 42.
                        long newVersion = aLong + 1L;
                        Date date = new Date();
                        Dao<UserCharge, String> dao = helper.getUserChargeDao();
                        // The operation type has to be set before saveChargeMembers runs, because
                        // that helper picks its delete-or-replace branch by reading it.
                        userCharge.setOperationType(2);
                        userCharge.setVersion(newVersion);
                        userCharge.setUpdateTime(date);

                        // Dao.update matches on the id, so it returns 1 when the row exists and 0
                        // when no row has this charge id.
                        int suc = dao.update(userCharge);
                        suc += saveChargeMembers(tmp, newVersion, date, userCharge);
                        return suc;
                    } catch (SQLException e) {
                        logger.error("deleteChargeRecord failed->" + userCharge, e);
                        throw new RuntimeException(e);
                    }

                }
            }


        });
    }


    /**
     * Emits one charge with its member rows attached. The DAO lookup has no operation-type filter,
     * so rows marked 2 are returned too. An unknown id produces onError with a
     * NullPointerException, and no item is emitted.
     */
    @Override
    public Observable<UserCharge> getChargeById(Context context, @NonNull String chargeId) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                DBHelper helper = DBHelper.getInstance(tmp);
                try {
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    UserCharge charge = dao.queryForId(chargeId);
                    if (charge == null) {
                        subscriber.onError(new NullPointerException("user charge not found！ chargeId=" + chargeId));
                    } else {
                        Dao<MemberCharge, String> memberChargeDao = helper.getMemberChargeDao();
                        QueryBuilder<MemberCharge, String> queryBuilder = memberChargeDao.queryBuilder();
                        // Member rows are linked to the charge only through the ichargeid column,
                        // so an empty list is attached when none exist.
                        queryBuilder.where().eq("ichargeid", chargeId);
                        List<MemberCharge> chargeList = queryBuilder.query();
                        charge.setMemberCharges(chargeList);
                        subscriber.onNext(charge);
                        subscriber.onCompleted();
                    }

                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }

        });

    }

    /**
     * Looks up the charge, derives the user's version from it, and zips the two so the callback
     * receives both together. A charge already marked 2 is left as it is and 0 is emitted. This
     * makes a second delete of the same id a no-op that does not consume a version number.
     */
    @Override
    public Observable<Integer> deleteChargeById(Context context, @NonNull final String chargeId) {
        final Context tmp = context.getApplicationContext();
        Observable<UserCharge> userChargeObservable = getChargeById(tmp, chargeId);
        Observable<Long> versionObservable = userChargeObservable.flatMap(new Func1<UserCharge, Observable<Long>>() {
            @Override
            public Observable<Long> call(UserCharge charge) {
                // The user id comes from the stored charge, so callers only need the charge id.
                return versionProvider.getVersion(tmp, charge.getUser().getUserId());
            }
        });
        return userChargeObservable.zipWith(versionObservable, new Func2<UserCharge, Long, Integer>() {
            @Override
            public Integer call(UserCharge userCharge, Long version) {
                synchronized (UserCharge.class) {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    int result = 0;
                    try {
                        Dao<UserCharge, String> dao = helper.getUserChargeDao();
                        // Without this check a repeated delete would rewrite the version and write
                        // time of a charge and its members that are already marked 2.
                        if (userCharge != null && userCharge.getOperationType() != 2) {
                            long newVersion = version + 1L;
                            Date date = new Date();
                            userCharge.setOperationType(2);
                            userCharge.setVersion(newVersion);
                            userCharge.setUpdateTime(date);
                            result = dao.update(userCharge);
                            result += saveChargeMembers(tmp, newVersion, date, userCharge);
                        }
                        return result;
                    } catch (SQLException e) {
                        logger.error("deleteChargeRecord failed->" + chargeId, e);
                        throw new RuntimeException(e);
                    }

                }
            }
        });
    }


    /**
     * Writes the caller's charge as it is, apart from a new version and update time, and then lets
     * saveChargeMembers follow the operation type the caller set. Type 2 marks the member rows;
     * any other type replaces them from the charge's member list.
     */
    @Override
    public Observable<Integer> updateChargeRecord(Context context, @NonNull final UserCharge userCharge) {
        final Context tmp = context.getApplicationContext();
        Observable<Long> version = versionProvider.getVersion(tmp, userCharge.getUser().getUserId());
        return version.map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (UserCharge.class) {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    int result = 0;
                    try {
                        long newVersion = aLong + 1L;
                        Date date = new Date();
                        Dao<UserCharge, String> dao = helper.getUserChargeDao();
                        // The operation type is left untouched, so a caller that wants the change
                        // recorded as a modification must set it beforehand.
                        userCharge.setVersion(newVersion);
                        userCharge.setUpdateTime(date);
                        result = dao.update(userCharge);
                        result += saveChargeMembers(tmp, newVersion, date, userCharge);
                        return result;
                    } catch (SQLException e) {
                        logger.error("deleteChargeRecord failed->" + userCharge, e);
                        throw new RuntimeException(e);
                    }

                }
            }


        });

    }

    /**
     * Keeps member rows in step with a charge and returns how many member rows were written. A
     * null charge, or one whose bill type has state 2, touches nothing and returns 0. A charge
     * marked 2 has its member rows marked 2 in one bulk update. Otherwise the stored member rows
     * are deleted and recreated from the charge's list, and the result counts both steps: 2 old
     * rows and 3 new ones give 5.
     */
    private int saveChargeMembers(Context context, final long version, final Date date, final UserCharge userCharge) throws SQLException {
        if (userCharge != null) {
            // A charge with no bill type is treated like one whose state is not 2, so its members
            // are still processed.
            if (userCharge.getBillType() == null || userCharge.getBillType().getState() != 2) {
                int result = 0;
                DBHelper helper = DBHelper.getInstance(context);

                final Dao<MemberCharge, String> memberChargeDao = helper.getMemberChargeDao();
                if (userCharge.getOperationType() == 2) {
                    // Changes the columns in place with an UPDATE filtered on the charge id, so
                    // the member rows never have to be loaded.
                    UpdateBuilder<MemberCharge, String> delete = memberChargeDao.updateBuilder();
                    delete.updateColumnValue("operatortype", 2);
                    delete.updateColumnValue("iversion", version);
                    delete.updateColumnValue("cwritedate", date);
                    delete.where().eq("ichargeid", userCharge.getChargeId());
                    // Holds how many member rows matched the charge; 0 if it had none.
                    result = delete.update();

                } else if (userCharge.getMemberCharges() != null) {
                    DBHelper dbHelper = DBHelper.getInstance(context);
                    // The delete and the inserts share one transaction, so a failing insert rolls
                    // back the delete and the old member rows remain.
                    result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int result = 0;
                            DeleteBuilder<MemberCharge, String> delete = memberChargeDao.deleteBuilder();
                            delete.where().eq("ichargeid", userCharge.getChargeId());
                            result += delete.delete();
                            for (MemberCharge memberCharge : userCharge.getMemberCharges()) {
                                memberCharge.setVersion(version);
                                memberCharge.setUpdateTime(date);
                                // Every recreated member row gets operation type 1, even if it is
                                // new for this charge.
                                memberCharge.setOperationType(1);
                                memberChargeDao.create(memberCharge);
                                result++;
                            }
                            return result;
                        }
                    });
                } else
                    throw new RuntimeException("流水没有成员信息！！！");
                return result;
            } else
                return 0;
        }
        return 0;
    }

    /**
     * Emits the account's balance as seen today: the user's charges on this account are summed,
     * excluding rows marked 2 and bill dates after the local current date. Charges whose bill type
     * has itype 0 add to it and all others subtract, so incomes of 100 and 50 and an expense of 30
     * give 120.
     */
    @Override
    public Observable<Double> getFundAccountBalance(Context context, FundAccount fundAccount) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                DBHelper helper = DBHelper.getInstance(tmp);
                try {
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    // A charge with no matching bill type row has a null itype after the left
                    // join, so it takes the else branch and is subtracted.
                    String sql = "select sum(case bt.itype when 0 then uc.imoney else -uc.imoney end) money from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on bt.id = uc.ibillid where uc.ifunsid=? and uc.cuserid=? and uc.operatortype != 2 and date(uc.cbilldate) <= date('now', 'localtime')";
                    // With no matching charges SQL sum yields null, which the next line turns into
                    // 0 rather than emitting null.
                    Object money = dao.queryRaw(sql, new DataType[]{DataType.DOUBLE}, fundAccount.getFundId(), fundAccount.getUser().getUserId()).getFirstResult()[0];
                    subscriber.onNext(money == null ? 0D : (Double) money);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getFundAccountLeftMoney failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sets an account's balance to the given amount by recording an adjustment charge for the
     * difference and then creating or updating the account row. With a balance of 120, a target of
     * 200 creates a charge of 80 with bill type "1"; a target of 100 creates one of 20 with bill
     * type "2". A failure is logged and 0 is emitted instead of an error.
     */
    @Override
    public Observable<Integer> saveFundAccountMoney(Context context, final FundAccount fundAccount, final double money) {
        final Context tmp = context.getApplicationContext();
        Observable<Long> versionObservable = versionProvider.getVersion(tmp, fundAccount.getUser().getUserId());
        Observable<Double> balance = getFundAccountBalance(tmp, fundAccount);
        // Zip waits for both the balance and the version, so the adjustment is computed from the
        // balance read before this write.
        return balance.zipWith(versionObservable, new Func2<Double, Long, Integer>() {
            @Override
            public Integer call(final Double currentBalance, Long version) {
                // This path holds both class locks in the order FundAccount then UserCharge while
                // the transaction runs.
                synchronized (FundAccount.class) {
                    synchronized (UserCharge.class) {
                        int result = 0;
                        final DBHelper dbHelper = DBHelper.getInstance(tmp);
                        try {
                            result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    int result = 0;
                                    Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();

                                    FundAccount entity = fundAccountDao.queryForId(fundAccount.getFundId());
                                    // An account that already exists keeps its stored order value
                                    // rather than the one on the passed object.
                                    if (entity != null)
                                        fundAccount.setOrder(entity.getOrder());
                                    else {
                                        // A new account goes after the user's highest existing
                                        // order, so a maximum of 4 gives it order 5.
                                        String sql = "select max(iorder) from bk_fund_info fi where fi.cuserid = ?";
                                        long max = fundAccountDao.queryRawValue(sql, fundAccount.getUser().getUserId());
                                        fundAccount.setOrder((int)(max + 1));
                                    }

                                    // An exact comparison of unboxed doubles: any nonzero
                                    // difference, however small, produces an adjustment charge.
                                    if (currentBalance != money) {
                                        double changedMoney = money - currentBalance;
                                        // The sign of the difference chooses the bill type; the
                                        // amount stored is always its absolute value.
                                        BillType billType = new BillType(changedMoney > 0 ? "1" : "2");
                                        UserCharge charge = new UserCharge();
                                        charge.setChargeId(UUID.randomUUID().toString());
                                        charge.setBillType(billType);
                                        charge.setOperationType(1);
                                        charge.setVersion(version + 1);
                                        charge.setUser(fundAccount.getUser());
                                        charge.setDate(now);
                                        charge.setFundAccount(fundAccount);
                                        charge.setMoney(Math.abs(changedMoney));
                                        charge.setUpdateTime(now);
                                        result += dbHelper.getUserChargeDao().create(charge);
                                    }
                                    // The account row is written with operation type 0 and its add
                                    // date set to now, both when it is created and when it is
                                    // updated.
                                    fundAccount.setVersion(version + 1);
                                    fundAccount.setAddDate(now);
                                    fundAccount.setOperationType(0);
                                    fundAccount.setUpdateTime(now);
                                    // createOrUpdate inserts or updates by id, and its
                                    // changed-line count is added to the count from the adjustment
                                    // charge.
                                    result += fundAccountDao.createOrUpdate(fundAccount).getNumLinesChanged();
                                    return result;
                                }

                            });
                        } catch (SQLException e) {
                            // The transaction has already rolled back, so neither the adjustment
                            // charge nor the account change is kept, and 0 is emitted.
                            logger.error("saveFundAccountMoney failed", e);
                        }
                        return result;
                    }
                }
            }


        });
    }


    /**
     * Emits the user's accounts that are not marked 2, each with its balance worked out as in
     * getFundAccountBalance. The inner join keeps only accounts whose parent is itself a top-level
     * account (cparent null), so top-level accounts are not listed themselves. An account with no
     * counted charges gets 0 through ifnull.
     */
    @Override
    public Observable<List<FundAccountMoney>> getUserFundAccountMoneys(Context context, User user) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccountMoney>>() {
            @Override
            public void call(Subscriber<? super List<FundAccountMoney>> subscriber) {
                DBHelper helper = DBHelper.getInstance(tmp);
                try {
                    List<FundAccountMoney> fundMoneys;
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    StringBuilder sql = new StringBuilder();

                    sql.append("select ifnull(s.leftmoney, 0) leftmoney, fi.cfundid, fi.cacctname , fi.cmemo, fi.cicoin, fi.ccolor, fi.iorder, fp.cfundid parentId from BK_FUND_INFO fi ");
                    sql.append("left join ( ");
                    sql.append("select sum(case bt.itype when 0 then uc.imoney else -uc.imoney end) leftmoney, fi.cfundid from ");
                    sql.append("BK_USER_CHARGE uc left join BK_BILL_TYPE bt on bt.id = uc.ibillid ");
                    // The subquery groups the user's counted charges by account and applies the
                    // same itype sign rule and date cutoff as the single-account balance query.
                    sql.append("left join BK_FUND_INFO fi on fi.cfundid = uc.ifunsid where uc.cuserid=? and fi.operatortype !='2' and uc.operatortype != 2 and date(uc.cbilldate) <= date('now', 'localtime') ");
                    sql.append("group by fi.cfundid ");
                    sql.append(") s on fi.cfundid = s.cfundid ");
                    // The SQL order (parent first, then newest write date) is the one the stable
                    // sort below falls back on for equal elements.
                    sql.append("INNER JOIN BK_FUND_INFO fp on fp.cparent IS NULL and fi.cparent = fp.cfundid where fi.cuserid=? and fi.operatortype !='2' order by fi.cparent asc, fi.cwritedate desc");
                    DataType[] dataTypes=new DataType[]
                            {DataType.DOUBLE, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING,DataType.STRING,DataType.STRING};
                    String userId=user.getUserId();
                    // userId is bound twice: once for the charge subquery and once for the outer
                    // account filter.
                    List<Object[]> list = dao.queryRaw(sql.toString(), dataTypes, userId,userId).getResults();



                    fundMoneys = new ArrayList<>(list.size());
                    for (Object[] arr : list) {
                        // Column positions follow the select list: 0 balance, 1 account id, 2
                        // name, 3 memo, 4 cicoin, 5 colour, 6 order, 7 parent id. An empty or null
                        // order becomes 0.
                        FundAccountMoney money = new FundAccountMoney((String) arr[1], (String) arr[2],
                                (String) arr[3], (String) arr[4], (String) arr[5], (Double) arr[0],
                                Integer.valueOf(TextUtils.isEmpty((String) arr[6]) ? "0" : (String) arr[6]),(String)arr[7]);
                        fundMoneys.add(money);
                        // Collections.sort is stable, so each pass keeps FundAccountMoney's
                        // natural order and keeps the SQL order among elements that compare equal.
                        Collections.sort(fundMoneys);
                    }
                    subscriber.onNext(fundMoneys);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUserFundAccountMoneys failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Creates or updates a charge together with its member rows and image row. When
     * isModifyDefault is set, it also writes the charge into the auto config named by its type id.
     * Operation type is 1 if a row with the charge id already exists and 0 otherwise. A
     * SQLException is logged and 0 is emitted; no transaction wraps these writes.
     */
    @Override
    public Observable<Integer> addOrModifyChargeRecord(Context context, @NonNull final UserCharge userCharge, final boolean isModifyDefault) {
        final Context tmp = context.getApplicationContext();
        Observable<Long> versionObservable = versionProvider.getVersion(tmp, userCharge.getUser().getUserId());
        return versionObservable.map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (UserCharge.class) {
                    int result = 0;
                    DBHelper dbHelper = DBHelper.getInstance(tmp);
                    try {
                        Date now = new Date();
                        userCharge.setUpdateTime(now);
                        userCharge.setVersion(aLong + 1L);
                        Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                        // Read before createOrUpdate so that dbCharge still holds the previous
                        // stored state, which saveChargeImage uses to decide whether an old image
                        // must be removed.
                        UserCharge dbCharge = dao.queryForId(userCharge.getChargeId());
                        if (dbCharge != null)
                            userCharge.setOperationType(1);
                        else
                            userCharge.setOperationType(0);
                        result += dbHelper.getUserChargeDao().createOrUpdate(userCharge).getNumLinesChanged();
                        // The operation type here is 0 or 1, so members are replaced from the
                        // charge's list. A null list throws an unchecked exception that this catch
                        // does not handle, and it reaches the subscriber as an error.
                        result += saveChargeMembers(tmp, aLong + 1L, now, userCharge);

                        AutoConfig autoConfig = null;
                        // A config is only loaded for charges of TYPE_CONFIG that carry a
                        // non-empty type id; for all other charges autoConfig stays null.
                        if (userCharge.getType() == UserCharge.TYPE_CONFIG && !TextUtils.isEmpty(userCharge.getTypeId()))
                            autoConfig = dbHelper.getAutoConfigDao().queryForId(userCharge.getTypeId());

                        // If isModifyDefault is false, a loaded config is neither rewritten nor
                        // given an image update.
                        if (isModifyDefault && autoConfig != null) {
                            autoConfig.setUserCharge(userCharge);
                            // Whether the config row exists decides between update with type 1 and
                            // create with type 0. The same lookup serves as the previous state
                            // passed to saveAutoConfigImage.
                            AutoConfig dbConfig = dbHelper.getAutoConfigDao().queryForId(autoConfig.getConfigId());
                            if (dbConfig != null) {
                                autoConfig.setOperationType(1);
                                autoConfig.setUpdateTime(now);
                                autoConfig.setVersion(aLong + 1L);
                                result += dbHelper.getAutoConfigDao().update(autoConfig);
                            } else {
                                autoConfig.setOperationType(0);
                                autoConfig.setUpdateTime(now);
                                autoConfig.setVersion(aLong + 1L);
                                result += dbHelper.getAutoConfigDao().create(autoConfig);
                            }
                            saveAutoConfigImage(dbHelper, dbConfig, autoConfig);
                        }

                        // Runs for every charge, whether or not a config was written.
                        saveChargeImage(dbHelper, dbCharge, userCharge);

                    } catch (SQLException e) {
                        logger.error("addOrModifyChargeRecord failed", e);
                        result = 0;
                    }
                    return result;
                }
            }
        });
    }


    /**
     * Keeps at most one image row per charge, keyed by the charge id. A charge marked 2 loses its
     * image row. An empty image url removes the row only if the previous stored charge had an
     * image. Otherwise the row is created or overwritten with status 0, image type 0, and the
     * charge's own thumbnail name.
     */
    private void saveChargeImage(DBHelper dbHelper, @Nullable final UserCharge old, UserCharge userCharge) throws SQLException {
        if (userCharge.getOperationType() == 2) {
            dbHelper.getChargeImageDao().deleteById(userCharge.getChargeId());
            return;
        }

        if (TextUtils.isEmpty(userCharge.getImgUrl())) {
            //如果之前有图片，则删除本地的图片
            if (old != null && !TextUtils.isEmpty(old.getImgUrl()))
                dbHelper.getChargeImageDao().deleteById(userCharge.getChargeId());
            return;
        }
        //有图片则存到DB
        try {
            ChargeImage image = new ChargeImage();
            image.setImageId(userCharge.getChargeId());
            image.setStatus(0);
            image.setImageName(userCharge.getImgUrl());
            image.setImageType(0);
            image.setThumbImageName(userCharge.getImgThumbUrl());
            image.setUpdateTime(new Date());
            dbHelper.getChargeImageDao().createOrUpdate(image);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Applies the same rules as saveChargeImage but keys the image row by the config id and uses
     * image type 1. Unlike the charge path, it takes the thumbnail name from ImageUtils, computed
     * from the image name.
     */
    private void saveAutoConfigImage(DBHelper dbHelper, @Nullable AutoConfig oldConfig, AutoConfig config) throws SQLException {
        if (config.getOperationType() == 2) {
            dbHelper.getChargeImageDao().deleteById(config.getConfigId());
            return;
        }
        if (TextUtils.isEmpty(config.getImageUrl())) {
            //如果之前有图片，则删除本地的图片
            if (oldConfig != null && !TextUtils.isEmpty(oldConfig.getImageUrl()))
                dbHelper.getChargeImageDao().deleteById(config.getConfigId());
            return;
        }
        //有图片则存到DB
        try {
            ChargeImage image = new ChargeImage();
            image.setImageId(config.getConfigId());
            image.setStatus(0);
            image.setImageName(config.getImageUrl());
            image.setImageType(1);
            image.setThumbImageName(ImageUtils.getThumbImageName(image.getImageName()));
            image.setUpdateTime(new Date());
            dbHelper.getChargeImageDao().createOrUpdate(image);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Records a transfer as two new charges in one transaction: bill type "4" on fromFund and "3"
     * on toFund, with the same amount, memo, time and version. 2 is emitted on success and 0 on a
     * SQLException. These charges get no TYPE_TRANSFER type and no shared type id, which
     * saveFundTransferCharges sets.
     */
    @Override
    public Observable<Integer> addFundTransfer(Context context, User user, FundAccount fromFund, FundAccount toFund, String memo, double money) {
        final Context tmp = context.getApplicationContext();
        Observable<Long> observable = versionProvider.getVersion(tmp, user.getUserId());
        return observable.map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                synchronized (UserCharge.class) {
                    int result = 0;
                    DBHelper dbHelper = DBHelper.getInstance(tmp);
                    try {
                        result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Date now = new Date();
                                int result = 0;
                                // Both halves share this version, so a sync pass that reads by
                                // version picks them up together.
                                long newVersion = version + 1;
                                UserCharge outCharge = new UserCharge();
                                outCharge.setChargeId(UUID.randomUUID().toString());
                                outCharge.setDate(now);
                                outCharge.setUpdateTime(now);
                                outCharge.setMoney(money);
                                outCharge.setBillType(new BillType("4"));
                                outCharge.setFundAccount(fromFund);
                                outCharge.setMemo(memo);
                                outCharge.setOperationType(0);
                                outCharge.setUser(user);
                                outCharge.setVersion(newVersion);

                                UserCharge inCharge = new UserCharge();
                                inCharge.setChargeId(UUID.randomUUID().toString());
                                inCharge.setDate(now);
                                inCharge.setUpdateTime(now);
                                inCharge.setMoney(money);
                                inCharge.setBillType(new BillType("3"));
                                inCharge.setFundAccount(toFund);
                                inCharge.setMemo(memo);
                                inCharge.setOperationType(0);
                                inCharge.setUser(user);
                                inCharge.setVersion(newVersion);

                                Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                                // If creating the second charge fails, the transaction also rolls
                                // back the first, so half a transfer is never stored.
                                result += dao.create(inCharge);
                                result += dao.create(outCharge);
                                return result;
                            }
                        });
                    } catch (SQLException e) {
                        // failure yields 0
                    }
                    return result;
                }
            }
        });
    }

    /**
     * Emits every charge of the user whose iversion is strictly greater than the given value, with
     * no operation-type filter, so rows marked 2 are included.
     */
    @Override
    public Observable<List<UserCharge>> getSyncUserCharge(Context context, final User user, final long version) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                DBHelper helper = DBHelper.getInstance(tmp);
                try {
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> query = dao.queryBuilder();
                    query.where().eq("cuserid", user).and().gt("iversion", version);
                    List<UserCharge> charges = query.query();
                    subscriber.onNext(charges);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncUserCharge failed", e);
                    subscriber.onError(e);
                }
            }
        });


    }

    /**
     * Merges charges received from elsewhere, synchronously and in one transaction; null or empty
     * input returns true without touching the database. Local rows above syncVersion are first
     * renumbered to version + 1. Each incoming charge of type up to TYPE_TRANSFER is then inserted
     * if absent, ignored if the local row is marked 2, applied if it is itself marked 2, or
     * applied when its version is higher. Returns true on commit and false if the transaction
     * failed and rolled back.
     */
    @Override
    public boolean mergeUserCharge(Context context, final List<UserCharge> charges, final long syncVersion, final long version) {
        if (charges != null && charges.size() != 0) {
            final Context tmp = context.getApplicationContext();
            synchronized (UserCharge.class) {
                boolean result = false;
                final DBHelper dbHelper = DBHelper.getInstance(tmp);
                try {
                    result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                            long newVersion = version + 1L;
                            UpdateBuilder<UserCharge, String> update = dao.updateBuilder();
                            update.updateColumnValue("iversion", newVersion);
                            // The renumbering covers every row in the table above syncVersion, not
                            // only rows in the incoming list. With syncVersion 10 and version 12,
                            // local rows at 11 or 12 become 13.
                            update.where().gt("iversion", syncVersion);
                            update.update();
                            for (UserCharge charge : charges) {
                                charge.restoreForeignId();
                                // Charge types above TYPE_TRANSFER are skipped entirely, so their
                                // incoming rows are neither inserted nor updated.
                                if (charge.getType() <= UserCharge.TYPE_TRANSFER) {
                                    UserCharge uc = dao.queryForId(charge.getChargeId());
                                    if (uc == null)
                                        dao.create(charge);
                                    else {
                                        if (uc.getOperationType() != 2) //如果之前不是被删除的，才修改
                                        {
                                            if (charge.getOperationType() == 2) {
                                                dao.update(charge);
                                                // Passing the incoming charge, marked 2, makes
                                                // saveChargeImage delete the image row keyed by its
                                                // id.
                                                saveChargeImage(dbHelper, uc, charge);
                                            } else if (uc.getVersion() < charge.getVersion()) {
                                                // A strict comparison: an incoming version equal to
                                                // the local one, including a local row just
                                                // renumbered above, keeps the local row. A local row
                                                // at 13 is not replaced by an incoming row at 12.
                                                dao.update(charge);
                                            }
                                        }
                                    }
                                }
                            }
                            logger.info("mergeUserCharge check OperationType of add success");
                            return true;
                        }
                    });
                } catch (SQLException e) {
                    logger.error("mergeUserCharge failed", e);
                }

                return result;
            }
        } else
            return true;
    }

    /**
     * Synchronous count of all the user's charge rows, including those marked 2; a SQLException
     * goes straight to the caller.
     */
    @Override
    public int countUserCharges(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<UserCharge, String> builder = dbHelper.getUserChargeDao().queryBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return (int) builder.countOf();
    }

    /**
     * Inserts a single member row that assigns the charge's full amount to the member id formed
     * from the user id followed by "-0", the same id pattern that insertMemberCharges writes in
     * SQL.
     */
    private void saveMemberCharge(DBHelper dbHelper, UserCharge userCharge, long version, Date now) throws SQLException {
        Member member = new Member(userCharge.getUser().getUserId() + "-0");
        MemberCharge memberCharge = new MemberCharge(userCharge, member,
                userCharge.getMoney(), now, version, 0);
        dbHelper.getMemberChargeDao().create(memberCharge);
    }

    /**
     * Emits the greatest cbilldate, as stored text, among charges with ichargetype 1 whose cid
     * equals the given id. There is no operation-type filter. The result is null when nothing
     * matches, and the Observable always completes.
     */
    @Override
    public Observable<String> getLastChargeDate(Context context, final String id) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String date = null;
                DBHelper helper = DBHelper.getInstance(tmp);
                try {
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    String sql = "select max(cbilldate) from bk_user_charge where ichargetype = 1 and cid = ?";
                    // queryRaw without data types returns each column as a String, so no
                    // conversion is needed here.
                    date = dao.queryRaw(sql, id).getFirstResult()[0];
                } catch (SQLException e) {
                    // a failed query emits null
                }
                subscriber.onNext(date);
                subscriber.onCompleted();
            }

        });
    }

    /**
     * Same query with no bill type filter.
     */
    @Override
    public Observable<Date> getEarliestChargeDate(Context context, String userId, @Nullable String bookId) {
        return getEarliestChargeDate(context, userId, bookId, null);
    }

    /**
     * Emits the earliest bill date of the user's charges, leaving out rows marked 2 and charges
     * whose bill type has istate 2. Non-empty bookId and billId each add one more AND condition
     * with its own bound parameter. No matching row gives a null item, and a query or parse
     * failure gives onError.
     */
    @Override
    public Observable<Date> getEarliestChargeDate(Context context, final String userId, final String bookId, @Nullable final String billId) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Date>() {
            @Override
            public void call(Subscriber<? super Date> subscriber) {

                DBHelper helper = DBHelper.getInstance(ctx);
                try {
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    String sql = "select min(uc.cbilldate) from bk_user_charge uc, bk_bill_type bt where uc.cuserid=? and uc.ibillid = bt.id and bt.istate != 2 and uc.operatortype != 2";
                    List<String> arg = new LinkedList<>();
                    arg.add(userId);
                    if (!TextUtils.isEmpty(bookId)) {
                        sql = sql + " and cbooksid=? ";
                        arg.add(bookId);
                    }

                    if (!TextUtils.isEmpty(billId)) {
                        sql = sql + " and uc.ibillid = ? ";
                        arg.add(billId);
                    }

                    // The arguments list grows in the same order the placeholders are appended, so
                    // each bound value lines up with its "?".
                    String[] args = arg.toArray(new String[arg.size()]);
                    String date = dao.queryRaw(sql, args).getFirstResult()[0];

                    if (TextUtils.isEmpty(date))
                        subscriber.onNext(null);
                    else {
                        // SimpleDateFormat.parse reads from the start and ignores trailing text,
                        // so a stored value with a time part still parses to midnight of its date.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        subscriber.onNext(format.parse(date));
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Creates one charge on the account with the given date as both its bill date and its update
     * time. Bill type "3" is used when type equals "3", and "4" for any other value. 1 is emitted
     * on success and 0 on a SQLException.
     */
    @Override
    public Observable<Integer> addFundChargeRecord(Context context, User user, FundAccount fundAccount, Date date, String memo, double money, String type) {
        final Context tmp = context.getApplicationContext();
        Observable<Long> observable = versionProvider.getVersion(tmp, user.getUserId());
        return observable.map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                synchronized (UserCharge.class) {
                    int result = 0;
                    DBHelper dbHelper = DBHelper.getInstance(tmp);
                    try {
                        result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                long newVersion = version + 1;
                                UserCharge charge = new UserCharge();
                                charge.setChargeId(UUID.randomUUID().toString());
                                charge.setDate(date);
                                charge.setUpdateTime(date);
                                charge.setMoney(money);
                                if (type.equals("3")) {
                                    charge.setBillType(new BillType("3"));
                                } else {
                                    charge.setBillType(new BillType("4"));
                                }

                                charge.setFundAccount(fundAccount);
                                charge.setMemo(memo);
                                charge.setOperationType(0);
                                charge.setUser(user);
                                charge.setVersion(newVersion);

                                Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                                return dao.create(charge);
                            }
                        });
                    } catch (SQLException e) {
                        // failure yields 0
                    }
                    return result;
                }
            }
        });
    }


    /**
     * Adds a default member row, through one INSERT ... SELECT, for every charge of the user that
     * is not marked 2 and has no member row yet. Each new row gets the id userId-chargeId, the
     * member id userId-0, the charge's full amount, operation type 0, and a new version and write
     * time. It emits how many rows were inserted and takes no class lock.
     */
    @Override
    public Observable<Integer> insertMemberCharges(Context context, final User user) {
        final Context tmp = context.getApplicationContext();
        final Observable<Long> observable = versionProvider.getVersion(tmp, user.getUserId());
        return observable.flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Long version) {
                long newVersion = version + 1;
                int result = 0;
                // The write date is bound as text in this pattern, down to milliseconds, because
                // the statement is raw SQL rather than going through the DAO's field mapping.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                try {
                    DBHelper dbHelper = DBHelper.getInstance(tmp);
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    StringBuilder builder = new StringBuilder();
                    builder.append("insert into bk_member_charge(id, cmemberid, ichargeid, cwritedate, operatortype, imoney, iversion) ");
                    builder.append("select uc.cuserid || '-' || uc.ichargeid, uc.cuserid || '-0', uc.ichargeid, ?, '0', uc.imoney, ? ");
                    builder.append("from bk_user_charge uc left join bk_member_charge mc on uc.ichargeid = mc.ichargeid ");
                    // The left join with the null test picks only charges with no member row at
                    // all, so running this again inserts nothing for charges it already covered.
                    builder.append("where mc.ichargeid is null and uc.operatortype != 2 ");
                    builder.append(" and uc.cuserid = ? ");
                    result = userChargeDao.executeRaw(builder.toString(), format.format(new Date()), String.valueOf(newVersion), user.getUserId());
                    return Observable.just(result);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Runs saveFundTransferCharges in a transaction with the next version and emits its row count.
     * Any failure is rethrown as a RuntimeException, which flatMap delivers as onError.
     */
    @Override
    public Observable<Integer> saveFundTransfer(final Context context, final User user, @Nullable final FundTransferMergeData mergeData, final FundAccount fromAccount,
                                                final FundAccount toAccount, final double money, final String memo, final Date date) {
        final Context tmp = context.getApplicationContext();
        Observable<Long> observable = versionProvider.getVersion(tmp, user.getUserId());
        return observable.flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(final Long version) {
                int result = 0;
                try {
                    DBHelper dbHelper = DBHelper.getInstance(tmp);
                    result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return saveFundTransferCharges(tmp, user, mergeData, fromAccount, toAccount, money, memo, date, version + 1);
                        }
                    });
                    return Observable.just(result);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }

            }
        });
    }

    /**
     * Writes both halves of a transfer. With mergeData, the existing pair is rewritten as
     * operation type 1 through updates. Without it, two new charges of TYPE_TRANSFER are created
     * and linked by one fresh type id. In both cases the source gets bill type "4" and the
     * destination "3", with the same amount, memo, bill date and update time; the result is
     * normally 2.
     */
    private int saveFundTransferCharges(Context context, User user, @Nullable FundTransferMergeData mergeData, FundAccount fromAccount, FundAccount toAccount,
                                        double money, String memo, Date datetime, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
        int result;
        UserCharge outCharge = null;
        UserCharge inCharge = null;
        // The update time is always now, separate from the bill date datetime that the caller
        // supplies.
        Date date = new Date();

        if (mergeData != null) {
            outCharge = mergeData.getOutCharge();
            outCharge.setOperationType(1);
            inCharge = mergeData.getInCharge();
            inCharge.setOperationType(1);
        } else {
            outCharge = new UserCharge(UUID.randomUUID().toString());
            outCharge.setOperationType(0);
            outCharge.setType(UserCharge.TYPE_TRANSFER);

            inCharge = new UserCharge(UUID.randomUUID().toString());
            inCharge.setOperationType(0);
            inCharge.setType(UserCharge.TYPE_TRANSFER);

            // One shared type id ties the two new charges together as a pair.
            String typeId = UUID.randomUUID().toString();
            outCharge.setTypeId(typeId);
            inCharge.setTypeId(typeId);
        }

        outCharge.setFundAccount(fromAccount);
        outCharge.setMoney(money);
        outCharge.setUser(user);
        outCharge.setMemo(memo);
        outCharge.setBillType(new BillType("4"));
        outCharge.setUpdateTime(date);
        outCharge.setVersion(version);
        outCharge.setDate(datetime);

        inCharge.setFundAccount(toAccount);
        inCharge.setMoney(money);
        inCharge.setUser(user);
        inCharge.setMemo(memo);
        inCharge.setBillType(new BillType("3"));
        inCharge.setUpdateTime(date);
        inCharge.setVersion(version);
        inCharge.setDate(datetime);

        result = 0;

        // The update or create choice follows mergeData, so the existing charge ids are kept when
        // editing.
        if (mergeData != null)
            result += dao.update(outCharge);
        else result += dao.create(outCharge);
        if (mergeData != null)
            result += dao.update(inCharge);
        else result += dao.create(inCharge);

        return result;
    }

    /**
     * Finds the charge paired with a loan charge by matching the same user and the same write
     * time, ignoring rows marked 2. For bill ids 7 or 8 it emits the first match with bill id 5 or
     * 6. For 5 or 6 it searches bill ids 7, 8, 3 and 4. For any other bill id it completes without
     * emitting; a missing match emits null.
     */
    @Override
    public Observable<UserCharge> getLoanTransferCharge(Context context, User user, UserCharge loan, boolean isEarliest) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> query = dao.queryBuilder();
                    String billId = loan.getBillType().getId();
                    if (billId.equals("7") || billId.equals("8")) {
                        // and(4) joins the four preceding clauses with AND; matching on cwritedate
                        // only works because paired charges are written with the same update time.
                        UserCharge userCharge = query.where().eq("cuserid", user.getUserId()).eq("cwritedate", loan.getUpdateTime()).in("ibillid",
                                "5", "6")
                                .ne("operatortype", 2).and(4).queryForFirst();
                        subscriber.onNext(userCharge);
                    } else if (billId.equals("5") || billId.equals("6")) {
                        List<UserCharge> charges = query.where().eq("cuserid", user.getUserId()).eq("cwritedate", loan.getUpdateTime())
                                .in("ibillid", "7", "8", "3", "4")
                                .ne("operatortype", 2).and(4).query();
                        UserCharge sameAccountCharge = null;
                        UserCharge otherAccountCharge = null;
                        // The last match on the loan's fund account and the last match on any other
                        // account are kept. isEarliest set to false emits the former.
                        for (UserCharge c : charges) {
                            if (c.getFundAccount().getFundId().equals(loan.getFundAccount().getFundId())) {
                                sameAccountCharge = c;
                            } else otherAccountCharge = c;
                        }

                        if (!isEarliest)
                            subscriber.onNext(sameAccountCharge);
                        else
                            subscriber.onNext(otherAccountCharge);
                    }

                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                    logger.error("getLOTransferOrInterest failed->", e);
                }
            }
        });
    }

    /**
     * Given one half of a charge pair whose bill type has state 2, emits the other half. That is
     * the row with a different id that has the same user, amount, bill date and write date and is
     * not marked 2. and(6) joins the six clauses. An unknown id or any other bill state throws an
     * unchecked exception, which RxJava's subscribe routes to onError.
     */
    @Override
    public Observable<UserCharge> getTransferCharge(Context context, final String chargeId) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    UserCharge origin = dao.queryForId(chargeId);
                    if (origin == null)
                        throw new RuntimeException("找不到该流水！");
                    QueryBuilder<UserCharge, String> query = dao.queryBuilder();
                    UserCharge charge;
                    if (origin.getBillType().getState() == 2) {
                        charge = query.where().ne("ichargeid", chargeId).eq("cuserid", origin.getUser().getUserId())
                                .eq("imoney", origin.getMoney()).eq("cbilldate", origin.getDate()).eq("cwritedate", origin.getUpdateTime()).ne("operatortype", 2).and(6).queryForFirst();
                        subscriber.onNext(charge);
                    } else
                        throw new RuntimeException("非转账流水！");

                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                    logger.error("getTransferCharge failed->", e);
                }
            }
        });
    }

    /**
     * Emits the user's charges of TYPE_LOAN whose cid is loanId, leaving out rows marked 2; no
     * match emits an empty list.
     */
    @Override
    public Observable<List<UserCharge>> getChargesInLoanOwed(Context context, User user, String loanId) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> query = dao.queryBuilder();
                    List<UserCharge> list = query.where().eq("cuserid", user.getUserId()).eq("ichargetype", UserCharge.TYPE_LOAN).eq("cid", loanId).ne("operatortype", 2).and(4).query();
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                    logger.error("getChargeInLoanOwed failed->", e);
                }
            }
        });
    }

    /**
     * Pairs a charge with the LoanOwed row whose id equals the charge's type id. If no such row
     * exists, queryForId returns null and that null is what gets paired.
     */
    @Override
    public Observable<LoanOwedCharge> getChargeLoanOwed(Context context, final String chargeId) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<LoanOwedCharge>() {
            @Override
            public void call(Subscriber<? super LoanOwedCharge> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    Dao<LoanOwed, String> loanOwedDao = helper.getLoanOwedDao();
                    UserCharge transferCharge = dao.queryForId(chargeId);
                    LoanOwed loanOwed = loanOwedDao.queryForId(transferCharge.getTypeId());
                    LoanOwedCharge loanOwedCharge = new LoanOwedCharge(transferCharge, loanOwed);
                    subscriber.onNext(loanOwedCharge);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getChargeInLoanOwed failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Marks both charges of a pair with operation type 2, the same new version and the same time
     * in one transaction, so either both change or neither does. This method locks on User.class.
     * A SQLException becomes a RuntimeException, delivered as onError.
     */
    @Override
    public Observable<Integer> deleteFundTransferData(Context context, User user, final String chargeId1, final String chargeId2) {
        final Context tmp = context.getApplicationContext();
        Observable<Long> versionObservable = versionProvider.getVersion(tmp, user.getUserId());
        return versionObservable.map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                synchronized (User.class) {

                    try {
                        final DBHelper dbHelper = DBHelper.getInstance(tmp);
                        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                                UserCharge charge1 = dao.queryForId(chargeId1);
                                UserCharge charge2 = dao.queryForId(chargeId2);
                                Date now = new Date();
                                charge1.setOperationType(2);
                                charge1.setUpdateTime(now);
                                charge1.setVersion(version + 1);

                                charge2.setOperationType(2);
                                charge2.setUpdateTime(now);
                                charge2.setVersion(version + 1);
                                int result = 0;
                                result += dao.update(charge1);
                                result += dao.update(charge2);
                                return result;
                            }
                        });
                    } catch (SQLException e) {
                        logger.error("delete fundtransferdata failed->", e);
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Emits a charge together with the CreditRepayment named by its type id, plus an account name.
     * The name is the name of the fund account whose id is the repayment's credit id. It is looked
     * up only when the charge's account has a parent whose fund id is not "3", and otherwise stays
     * empty.
     */
    @Override
    public Observable<CreditRepaymentCharge> getCreditRepaymentCharge(Context context, final String chargeId) {
        final Context tmp = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditRepaymentCharge>() {
            @Override
            public void call(Subscriber<? super CreditRepaymentCharge> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(tmp);
                    CreditRepaymentCharge data;
                    Dao<UserCharge, String> ucDao = helper.getUserChargeDao();
                    Dao<CreditRepayment, String> crDao = helper.getCreditRepaymentDao();
                    UserCharge uc = ucDao.queryForId(chargeId);
                    CreditRepayment cr = crDao.queryForId(uc.getTypeId());
                    String fundAccountName = "";
                    if (!uc.getFundAccount().getParent().getFundId().equals("3")) {
                        Dao<FundAccount, String> fundDao = helper.getFundAccountDao();
                        // The account is found through the repayment's credit extra rather than
                        // through the charge's own account.
                        FundAccount fundAccount = fundDao.queryForId(cr.getCreditExtra().getCreditId());
                        fundAccountName = fundAccount.getAccountName();
                    }
                    data = new CreditRepaymentCharge(uc, cr, fundAccountName);
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUcCrDataByChargeId failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
