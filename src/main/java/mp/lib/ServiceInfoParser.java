/*
 * Reads a service info XML stream and reduces it to the data of the country and network that match
 * the device SIM, collected into a Service2 for one service id. parse runs a chain of nested
 * pull-parser loops: response, service, countries, country, prices, price, message profile,
 * operators and operator. Each loop stops at the first end tag at its own level, so every child
 * handler must leave the parser on its own end tag. The loops share state through fields.
 * countryMatched is set when a country's mcc codes contain the SIM's code and then unwinds every
 * enclosing loop, while networkMatched decides which prices and operator values are kept. After
 * parsing, parse checks the disabled flag and then both matches, in that order, before validating
 * the result.
 */
package mp.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import mp.lib.model.Price;
import mp.lib.model.Service2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceInfoParser {
    /**
     * Compared ignoring case with the response element's version attribute; any other or absent
     * version is rejected with code -6.
     */
    private final static String[] SUPPORTED_VERSIONS = {"7.0", "8.0"};

    private Service2 serviceInfo;
    private XmlPullParser parser;
    private Context context;

    /**
     * Holds the disabled state of the country being read. It is reset after each unmatched
     * country, so only the matching country's value reaches parse().
     */
    private boolean disabled;
    private String disabledReason;

    /**
     * Set once any mcc code equals the SIM's and never cleared here; every loop above the country
     * returns as soon as it is true.
     */
    private boolean countryMatched = false;
    /**
     * Reset per country and per price. After a country it is true when at least one of that
     * country's prices matched a network.
     */
    private boolean networkMatched = false;

    private SimInfo simInfo;

    public ServiceInfoParser(Context context, String serviceId, String secret, SimInfo simInfo) {
        this.serviceInfo = new Service2(serviceId, secret);
        this.context = context;
        this.simInfo = simInfo;
    }

    public Service2 parse(InputStream in) throws IOException {
        Service2 result = null;
        try {
            // Kept in a field because every parse step reads from it directly, so parse must set
            // it before any of them run.
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            parseDocument();

            // Order matters: a disabled matching country reports -9 with its disabled_reason
            // before the match checks run, then a missing country gives 5 and a missing network
            // gives 7.
            if (disabled) {
                // service disabled
                throw new ServiceException(true, -9, disabledReason, false);
            } else if (!countryMatched) {
                throw new ServiceException(true, 5, "No country with mcc=" + simInfo.getMcc() + " found");
            } else if (!networkMatched) {
                throw new ServiceException(true, 7, "No network with mnc=" + simInfo.getMnc() + " found");
            }

            serviceInfo.validate();

            result = serviceInfo;
        } catch (IOException e) {
            if (!disabled) {
                FortumoLog.error("Offline XML getServiceInfoFromBigXml fail", e);
            }
            throw e;
        } catch (XmlPullParserException e) {
            FortumoLog.error("Offline XML getServiceInfoFromBigXml fail", e);
            throw new ServiceException(true, -5, "xppe: " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logUnhandled(e);
        }
        return result;
    }


    private void parseDocument() throws IOException, XmlPullParserException {
        int eventType;
        // Clears the disabled state before reading so it describes only the countries of this
        // stream.
        disabled = false;
        disabledReason = null;
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("services_api_response")) {
                parseResponse();
                // Stops reading once a country matched, leaving the rest of the stream unread.
                if (countryMatched) {
                    break;
                }
            }
            eventType = parser.next();
        }
    }

    private void parseResponse() throws IOException, XmlPullParserException {
        int eventType;
        String xmlVersion = parser.getAttributeValue(null, "version");
        boolean supportedVersion = false;

        for (String ver : SUPPORTED_VERSIONS) {
            if (ver.equalsIgnoreCase(xmlVersion)) {
                supportedVersion = true;
                break;
            }
        }

        if (!supportedVersion)
            throw new ServiceException(true, -6, "big XML has version=" + xmlVersion + ", supported=" + Arrays.toString(SUPPORTED_VERSIONS));

        // The loop starts on the response's own start tag, which passes harmlessly because that
        // name is neither status nor service.
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("status")) {
                    parseStatus();
                } else if (parser.getName().equalsIgnoreCase("service")) {
                    parseService();
                    if (countryMatched) {
                        return;
                    }
                }
            }
            eventType = parser.next();
        }
    }

    private void parseStatus() throws IOException, XmlPullParserException {
        int errorCode;
        String statusMessage = parser.getAttributeValue(null, "status");
        String errorCodeString = parser.getAttributeValue(null, "code");

        // A missing or non-numeric code attribute fails to parse and is reported as -5.
        try {
            errorCode = Integer.parseInt(errorCodeString);
        } catch (Exception e) {
            throw new ServiceException(true, -5, "couldn't getServiceInfoFromBigXml XML");
        }

        // A nonzero code is thrown as the exception's own code with the status text, so code "12"
        // becomes ServiceException 12, while zero lets reading go on.
        if (errorCode != 0) {
            throw new ServiceException(true, errorCode, statusMessage);
        }
        skipElement();
    }

    private void parseService() throws IOException, XmlPullParserException {
        int eventType;

        String id = parser.getAttributeValue(null, "id");
        // The attribute is inverted: pending_text_disabled true turns pending text off, and an
        // absent attribute leaves it on.
        serviceInfo.setPendingTextEnabled(!XmlAttributes.getBoolean(parser, "pending_text_disabled", false));

        // The id attribute must equal the service id held by serviceInfo, otherwise
        // ServiceException -3 is thrown.
        if (!serviceInfo.getServiceId().equals(id)) {
            throw new ServiceException(true, -3, "Service ID does not match the one received from server. discarding.");
        }

        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("countries")) {
                parseCountries();
                if (countryMatched) {
                    return;
                }
            }
            eventType = parser.next();
        }
    }

    private void parseCountries() throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            // The first pass sees the countries start tag itself, which is not country, so only
            // real country children are parsed.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("country")) {
                parseCountry();

                // The whole matching country has been read by now, so returning here keeps its
                // data and its disabled flag.
                if (countryMatched) {
                    return;
                }

                // A country that did not match is closed on serviceInfo. Its disabled state is
                // dropped so it cannot cause a -9 for another country.
                serviceInfo.finishCountry();

                disabled = false;
                disabledReason = null;
            }
            eventType = parser.next();
        }
    }


    private void parseCountry() throws IOException, XmlPullParserException {
        int eventType;
        // parseBoolean gives true only for "true" in any case, while the disabled check below
        // needs exactly "true".
        serviceInfo.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
        serviceInfo.setVat(parser.getAttributeValue(null, "vat"));
        // 60 is passed as the default timeout for a country without the attribute.
        serviceInfo.setTimeout(XmlAttributes.getLong(parser, "timeout", 60L));

        disabled = TextUtils.equals(parser.getAttributeValue(null, "disabled"), "true");
        // Each country starts with no network match, and its prices set it again.
        networkMatched = false;

        eventType = parser.getEventType();
        // Cleared per country so a country without footer_text does not keep the previous
        // country's text.
        serviceInfo.setFooterText(null);

        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("prices")) {
                    parsePrices();
                } else if (parser.getName().equalsIgnoreCase("mcc_codes")) {
                    // Prices may come before or after mcc_codes, so network-matched prices of a
                    // country that later proves not to match still reach addPrice.
                    parseMccCodes();
                } else if (parser.getName().equalsIgnoreCase("info_text")) {
                    parseInfoText();
                } else if (parser.getName().equalsIgnoreCase("legal_text")) {
                    parseLegalText();
                } else if (parser.getName().equalsIgnoreCase("pending_text")) {
                    parsePendingText();
                } else if (parser.getName().equalsIgnoreCase("footer_text")) {
                    serviceInfo.setFooterText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("support")) {
                    serviceInfo.setSupportEmail(parser.getAttributeValue(null, "email"));
                    serviceInfo.setSupportPhone(parser.getAttributeValue(null, "phone"));
                    serviceInfo.setSupportWebsite(parser.getAttributeValue(null, "website"));
                    skipElement();
                } else if (parser.getName().equalsIgnoreCase("disabled_reason")) {
                    // The reason stays with this country and reaches parse only if this country
                    // matched.
                    disabledReason = parser.nextText();
                }
            }
            eventType = parser.next();
        }
        if (networkMatched && countryMatched) {
        }
    }

    private void parseMccCodes() throws IOException, XmlPullParserException {

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("mcc")) {
                    try {
                        // For example, SIM mcc code 123 and code="123" set the match. A missing or
                        // non-numeric code throws -5 instead of being skipped.
                        int parsedCode = Integer.valueOf(parser.getAttributeValue(null, "code"));
                        if (parsedCode == simInfo.getMccCode()) {
                            countryMatched = true;
                        }
                    } catch (Exception e) {
                        throw new ServiceException(true, -5, "malformed mcc code");
                    }
                    // Steps to the mcc element's end tag so the loop's next call moves past it.
                    skipElement();
                }
            }
            eventType = parser.next();
        }
    }


    private void parseInfoText() throws IOException, XmlPullParserException {
        int eventType;
        // Starts with next(), so the info_text start tag is skipped. The local and english
        // children each set their own text.
        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    serviceInfo.setLocalInfoText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    serviceInfo.setEnglishInfoText(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    private void parseLegalText() throws IOException, XmlPullParserException {
        int eventType;
        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    serviceInfo.setLocalLegalText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    serviceInfo.setEnglishLegalText(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    private void parsePendingText() throws IOException, XmlPullParserException {
        int eventType;
        // Same layout as info and legal text: a later local or english child overwrites an earlier
        // one.
        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    serviceInfo.setLocalPendingText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    serviceInfo.setEnglishPendingText(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Every price element is parsed. parsePrice keeps it only if a network matched for it.
     */
    private void parsePrices() throws IOException, XmlPullParserException {
        int eventType;
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("price")) {
                parsePrice();
            }
            eventType = parser.next();
        }
    }

    private void parsePrice() throws IOException, XmlPullParserException {
        int eventType;
        Price price = new Price();
        // Each price is matched afresh; the country's match is kept for parse() below.
        boolean countryNetworkMatched = networkMatched;
        networkMatched = false;
        try {
            // Any exception while reading or storing these attributes becomes ServiceException -5.
            price.setAmount(parser.getAttributeValue(null, "amount"));
            price.setCurrency(parser.getAttributeValue(null, "currency"));
            price.setCode(parser.getAttributeValue(null, "code"));
            price.setDisplay(parser.getAttributeValue(null, "display"));
            price.setSku(parser.getAttributeValue(null, "sku"));
            price.setVatIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
        } catch (Exception e) {
            throw new ServiceException(true, -5, "Malformed price tag in XML");
        }

        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("message_profile")) {
                parseMessageProfile(price);
            }
            eventType = parser.next();
        }
        // Only a price whose own message profile or operators matched is added.
        if (networkMatched)
            serviceInfo.addPrice(price);
        // For example, price one matches, so networkMatched ends true. For price two it is saved
        // as true, cleared, and stays false, so that price is dropped, then ORed back to true, so
        // the country still counts as matched.
        networkMatched |= countryNetworkMatched;
    }

    private void parseMessageProfile(Price price) throws IOException, XmlPullParserException {
        int eventType;
        String keyword;
        String shortcode;

        try {
            // all_operators="true" matches every network, so the price is kept without any mnc
            // match.
            if (Boolean.parseBoolean(parser.getAttributeValue(null, "all_operators"))) {
                networkMatched = true;
            }
        } catch(Exception e) {
        }
        // Keyword and shortcode are read now but stored only after the children, because a nested
        // operator may set the match.
        keyword = parser.getAttributeValue(null, "keyword");
        shortcode = parser.getAttributeValue(null, "shortcode");

        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("operators")) {
                    parseOperators(price);
                } else if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
                    // The confirmation patterns are stored on the price whether or not a network
                    // matched.
                    price.setFailedPattern(parser.getAttributeValue(null, "failed_pattern"));
                    price.setConfirmationPattern(parser.getAttributeValue(null, "confirmation_pattern"));
                    skipElement();
                } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                    parseOptInProfile(price);
                }
            }
            eventType = parser.next();
        }

        if (networkMatched) {
            price.setOperatorKeyword(keyword);
            price.setOperatorShortcode(shortcode);
        }
    }

    private void parseOperators(Price price) throws IOException, XmlPullParserException {
        int eventType;
        eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            // Starts on the operators tag, whose name differs from operator, so the first pass
            // does nothing.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("operator")) {
                parseOperator(price);
            }
            eventType = parser.next();
        }
    }

    /**
     * Values are collected first and written only if a network matched, including a match from an
     * earlier operator of the same price or all_operators. A later matching operator overwrites the
     * service-level values set by an earlier one.
     */
    private void parseOperator(Price price) throws IOException, XmlPullParserException {
        int eventType;
        String name = null;
        String amount = null;
        String display = null;
        String description = null;
        // multiplier defaults to true and reverseButtons to false when no credits or confirmation
        // element supplies them.
        boolean multiplier = true;
        boolean reverseButtons = false;
        String altPaymentMethod = parser.getAttributeValue(null, "alt_payment_method");
        parser.getAttributeValue(null, "billing_type");
        String confirmationText = null;
        String confirmationHtml = null;
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("mnc_codes")) {
                    parseMncCodes();
                } else if (parser.getName().equalsIgnoreCase("credits")) {
                    name = parser.getAttributeValue(null, "name");
                    amount = parser.getAttributeValue(null, "amount");
                    display = parser.getAttributeValue(null, "display");
                    description = parser.getAttributeValue(null, "description");
                    multiplier = XmlAttributes.getBoolean(parser, "multiplier", true);
                    skipElement();
                } else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
                    // confirmation_text and confirmation_html both set reverseButtons, so
                    // whichever of the two comes later decides it.
                    reverseButtons = XmlAttributes.getBoolean(parser, "reverse_buttons", false);
                    confirmationText = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("confirmation_html")) {
                    reverseButtons = XmlAttributes.getBoolean(parser, "reverse_buttons", false);
                    confirmationHtml = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                    parseOptInProfile(price);
                }
            }
            eventType = parser.next();
        }

        if (networkMatched) {
            serviceInfo.setConfirmationText(confirmationText);
            serviceInfo.setConfirmationHtml(confirmationHtml);
            serviceInfo.setBillingType(0);
            serviceInfo.setAltPaymentMethod(altPaymentMethod);
            price.setCreditName(name);
            price.setCreditAmount(amount);
            price.setCreditDisplay(display);
            price.setMultiplier(multiplier);
            price.setCreditDescription(description);
            serviceInfo.setReverseButtons(reverseButtons);
        }
    }

    private void parseMncCodes() throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("mnc")) {
                    try {
                        // For example, SIM mnc code 45 and code="45" set networkMatched for the
                        // current price. A missing or non-numeric code throws -5.
                        int parsedCode = Integer.valueOf(parser.getAttributeValue(null, "code"));
                        if (parsedCode == simInfo.getMncCode()) {
                            networkMatched = true;
                        }
                    } catch (Exception e) {
                        throw new ServiceException(true, -5, "malformed mnc code");
                    }
                    skipElement();
                }
            }
            eventType = parser.next();
        }
    }

    // Advances to the next end tag or the end of the document.
    private void skipElement() throws IOException, XmlPullParserException {
        for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
        }
    }

    /**
     * Opt-in values are written to the price without checking networkMatched. A profile under an
     * operator overwrites one read earlier under the message profile, and optional is true only
     * for "true" in any case.
     */
    private void parseOptInProfile(Price price) throws IOException, XmlPullParserException {
        price.setOptInShortcode(parser.getAttributeValue(null, "shortcode"));
        price.setOptInKeyword(parser.getAttributeValue(null, "keyword"));
        price.setMtPattern(parser.getAttributeValue(null, "mt_pattern"));
        price.setOptional(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
        price.setMoPattern(parser.getAttributeValue(null, "mo_pattern"));
        skipElement();
    }
}
