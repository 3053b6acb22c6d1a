/*
 * Builds the localized upgrade-pricing line: it finds the product with the lowest annual price,
 * divides that by twelve to get a monthly figure, formats it as currency for the given locale, and
 * puts it into a string resource with a trailing asterisk. An empty product list, a formatting
 * failure or any exception all end in the disclaimer_failure resource rather than an exception
 * reaching the caller.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;

import timber.log.Timber;

public class PricingDisclaimer {

    private final String TAG = getClass().getSimpleName();
    private ApplicationContext application;

    public PricingDisclaimer(ApplicationContext application){
        this.application = application;
    }

    public String getDisclaimer(Locale locale, Product[] products) {

        try {

            // With no products there is no price to show, so the failure text is returned instead
            // of a blank price.
            if (products == null || products.length == 0) {
                return application.getString(R.string.disclaimer_failure);
            }

            // Keeps the product with the smallest annual price; on a tie the earlier product
            // stays, because the comparison is strict.
            Product product = null;
            for (Product p : products) {
                if (product == null || p.getAnnualPrice() < product.getAnnualPrice()) {
                    product = p;
                }
            }

            // Monthly equivalent of the yearly cost: a yearly plan at 60.00 gives 5.0, and a
            // monthly plan at 4.99 gives 59.88 / 12 = 4.99.
            double price = product.getAnnualPrice() / 12.0;
            Result<String> result = getDisclaimerPrice(locale, price);
            if (result.getStatus() == ResultStatus.Failure) {
                return application.getString(R.string.disclaimer_failure);
            } else {
                return String.format("%s*", application.getString(R.string.account_upgrade_pricing_disclaimer, result.getValue()));
            }
        } catch(Exception ex) {
            return application.getString(R.string.disclaimer_failure);
        }
    }

    /**
     * Formats price in the locale's own currency and appends its ISO code, returning Failure
     * instead of throwing. Currency.getInstance throws for a locale without a supported country,
     * and that case lands in the catch.
     */
    public Result<String> getDisclaimerPrice(Locale locale, double price) {

        try {
            NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
            Currency currency = Currency.getInstance(locale);
            String symbol = currency.getSymbol();
            formatter.setCurrency(currency);
            DecimalFormat decimalFormat = (DecimalFormat)formatter;
            DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
            symbols.setCurrencySymbol(symbol);
            // Whole amounts drop the decimals: in Locale.US, 5.0 prints as "$5 USD" while 4.99
            // stays "$4.99 USD".
            if (price % 1 == 0) {
                formatter.setMinimumFractionDigits(0);
            }
            decimalFormat.setDecimalFormatSymbols(symbols);
            return Result.Success(String.format(locale, "%s %s", formatter.format(price), currency.getCurrencyCode()));
        } catch(Exception ex) {
            Timber.tag(TAG).e(ex, "Failed for format price for locale");
            return Result.Failure(new net.zetetic.strip.core.Error("Failed to format price for locale"));
        }
    }
}
