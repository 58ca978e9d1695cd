// Part of the stand-in charging server (see ChargingServer.java): its data, the seed reader and the pile simulation.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The server's data, loaded from the seed file, and the simulation of the charging piles. */
final class Store {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<Integer> RUNNING = Set.of(-2, 0, 3);
    private static final Set<Integer> UNFINISHED = Set.of(-2, 0, 1, 3);

    record Station(String id, String name, String addr, String lat, String lon, String chargingPrice,
                   String parkingPrice, String payType, String remark, String openTime, String tel, long updated) {
    }

    record Pile(String id, Station station, String serial, String type, double price, String province,
                String city, String county, String addr, String lat, String lon, boolean faulty, boolean plugged,
                String faultCode, double power, String current) {
    }

    static final class User {
        final String uid;
        final String mobile;
        String password;
        String name = "";
        String grade = "0";
        String gradeName = "普通会员";
        String img;
        double balance;
        final List<Voucher> vouchers = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final List<WalletRecord> wallet = new ArrayList<>();

        User(String uid, String mobile, String password) {
            this.uid = uid;
            this.mobile = mobile;
            this.password = password;
        }
    }

    static final class Voucher {
        String id;
        double amount;
        long created;
        long effective;
        boolean used;

        boolean usable(long now) {
            return !used && effective > now;
        }
    }

    static final class Order {
        final String id;
        final User user;
        final Pile pile;
        final String type;
        final double limit;
        final long created;
        int status = -2;
        Long started;
        Long ended;
        double electricity;
        double amounted;
        Double realAmt;
        String paySource;
        Long payTime;

        Order(String id, User user, Pile pile, String type, double limit, long created) {
            this.id = id;
            this.user = user;
            this.pile = pile;
            this.type = type;
            this.limit = limit;
            this.created = created;
        }

        long minutes(long now) {
            return started == null ? 0 : ((ended != null ? ended : now) - started) / 60_000;
        }
    }

    record Message(String content, long created) {
    }

    record WalletRecord(long created, double amount, String typeName) {
    }

    record Payment(String id, User user, Order order, double amount, String source, long time) {
    }

    record Sms(String mobile, String type, String code, long expires) {
    }

    record Article(String title, String content) {
    }

    record FixReport(String cpId, String content, String juid, long time) {
    }

    final Map<String, Station> stations = new LinkedHashMap<>();
    final Map<String, Pile> piles = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, Sms> smsSessions = new HashMap<>();
    final Map<String, Article> articles = new HashMap<>();
    final List<Payment> payments = new ArrayList<>();
    final List<FixReport> fixes = new ArrayList<>();
    String rechargeTip = "";
    private long lastUid = 10000;
    private long lastOrder = 1000;

    static Store load(Path seed) throws IOException {
        Store store = new Store();
        List<String> lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank() || lines.get(i).startsWith("#")) {
                continue;
            }
            String[] f = lines.get(i).split("\\|", -1);
            for (int j = 0; j < f.length; j++) {
                f[j] = f[j].equals("null") ? null : f[j].trim();
            }
            try {
                store.add(f);
            } catch (RuntimeException e) {
                throw new IOException(seed + " line " + (i + 1) + ": " + e, e);
            }
        }
        return store;
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "station" -> stations.put(f[1], new Station(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8],
                    f[9], f[10], f[11], parseDate(f[12])));
            case "pile" -> piles.put(f[1], new Pile(f[1], stations.get(f[2]), f[3], f[4], Double.parseDouble(f[5]),
                    f[6], f[7], f[8], f[9], f[10], f[11], f[12].equals("3"), f[13].equals("1"), f[14],
                    Double.parseDouble(f[15]), f[16]));
            case "user" -> {
                User user = addUser(f[1], f[2]);
                user.name = f[3];
                user.grade = f[4];
                user.gradeName = f[5];
                user.img = f[6];
                user.balance = Double.parseDouble(f[7]);
            }
            case "voucher" -> {
                Voucher voucher = new Voucher();
                voucher.id = f[1];
                voucher.amount = Double.parseDouble(f[3]);
                voucher.created = parseDate(f[4]);
                voucher.effective = parseDate(f[5]);
                voucher.used = f[6].equals("1");
                users.get(f[2]).vouchers.add(voucher);
            }
            case "message" -> users.get(f[1]).messages.add(new Message(f[3], parseDate(f[2])));
            case "wallet" -> users.get(f[1]).wallet.add(new WalletRecord(parseDate(f[2]), Double.parseDouble(f[3]),
                    f[4]));
            case "order" -> {
                Order order = addOrder(users.get(f[1]), piles.get(f[2]), f[3], Double.parseDouble(f[4]),
                        parseDate(f[6]));
                order.status = Integer.parseInt(f[5]);
                order.started = order.created;
                order.ended = parseDate(f[7]);
                order.electricity = Double.parseDouble(f[8]);
                order.amounted = Double.parseDouble(f[9]);
                order.realAmt = f[10] == null ? null : Double.parseDouble(f[10]);
                order.paySource = f[11];
                order.payTime = f[12] == null ? null : parseDate(f[12]);
            }
            case "article" -> articles.put(f[1], new Article(f[2], f[3]));
            case "tip" -> rechargeTip = f[1];
            default -> throw new IllegalArgumentException("unknown record kind " + f[0]);
        }
    }

    User addUser(String mobile, String password) {
        User user = new User(String.valueOf(++lastUid), mobile, password);
        users.put(mobile, user);
        return user;
    }

    Order addOrder(User user, Pile pile, String type, double limit, long now) {
        Order order = new Order(String.valueOf(++lastOrder), user, pile, type, limit, now);
        orders.add(order);
        return order;
    }

    Payment addPayment(User user, Order order, double amount, String source, long now) {
        Payment payment = new Payment(String.valueOf(payments.size() + 1), user, order, amount, source, now);
        payments.add(payment);
        return payment;
    }

    void advance(long now) {
        for (Order order : orders) {
            if (order.status == 0) {
                Pile pile = order.pile;
                order.electricity = pile.power() * (now - order.started) / 3_600_000.0;
                order.amounted = order.electricity * pile.price();
                if (order.type.equals("0") && order.amounted >= order.limit) {
                    order.amounted = order.limit;
                    order.electricity = order.limit / pile.price();
                    order.ended = order.started + Math.round(order.electricity / pile.power() * 3_600_000);
                    order.realAmt = order.limit;
                    order.status = 1;
                }
            }
        }
    }

    void stop(Order order, long now) {
        order.status = 1;
        order.ended = order.started == null ? null : now;
        order.realAmt = Math.round(order.amounted * 100) / 100.0;
    }

    Order runningOrder(Pile pile) {
        return orders.stream().filter(o -> o.pile == pile && RUNNING.contains(o.status)).findFirst().orElse(null);
    }

    Order unfinishedOrder(User user) {
        return orders.stream().filter(o -> o.user == user && UNFINISHED.contains(o.status)).findFirst().orElse(null);
    }

    String pileStatus(Pile pile) {
        return pile.faulty() ? "3" : runningOrder(pile) != null ? "2" : "1";
    }

    static String date(Long millis) {
        return millis == null ? null
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE);
    }

    static long parseDate(String text) {
        return LocalDateTime.parse(text, DATE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
