// Stands in for the app's account server, which can't be had here: it answers LoginThread and
// SendPurchaseThread on 127.0.0.1 from a members file, one "id,password,join date,end date" a line.
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class AccountServer {
	// the ports of ConstantInfo.socket_login and socket_sendPurchase
	static final int LOGIN_PORT = 44651, PURCHASE_PORT = 44631;

	interface Answer {
		void answer(DataInputStream in, DataOutputStream out) throws Exception;
	}

	private final Path file;
	private final List<ServerSocket> servers = new ArrayList<>();

	public AccountServer(String file) {
		this.file = Paths.get(file);
	}

	public static void main(String[] args) throws IOException {
		new AccountServer(args[0]).start();
	}

	public void start() throws IOException {
		serve(LOGIN_PORT, this::login);
		serve(PURCHASE_PORT, this::purchase);
	}

	public void close() throws IOException {
		for (ServerSocket server : servers)
			server.close();
	}

	private void serve(int port, Answer answer) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		servers.add(server);
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					answer.answer(new DataInputStream(socket.getInputStream()),
							new DataOutputStream(socket.getOutputStream()));
				} catch (Exception e) {
				}
			}
		}).start();
	}

	// reads info, id, pw and version; answers "member" with the join date, the end date and the days left
	private synchronized void login(DataInputStream in, DataOutputStream out) throws Exception {
		in.readUTF();
		String id = in.readUTF(), pw = in.readUTF();
		in.readInt();
		for (String line : Files.readAllLines(file)) {
			String[] member = line.split(",");
			if (member[0].equals(id) && member[1].equals(pw)) {
				out.writeUTF("member");
				out.writeUTF(member[2]);
				out.writeUTF(member[3]);
				out.writeUTF("" + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(member[3])));
				return;
			}
		}
		out.writeUTF("notmember");
	}

	// reads id and "id,sku,orderId,purchaseTime"; moves the member's end date on by the sku's months
	private synchronized void purchase(DataInputStream in, DataOutputStream out) throws Exception {
		String id = in.readUTF();
		String sku = in.readUTF().split(",")[1];
		int months = Integer.parseInt(sku.replaceAll("^[a-z]+(\\d+)month.*", "$1"));
		List<String> lines = Files.readAllLines(file);
		for (int i = 0; i < lines.size(); i++) {
			String[] member = lines.get(i).split(",");
			if (member[0].equals(id)) {
				LocalDate end = LocalDate.parse(member[3]);
				member[3] = (end.isAfter(LocalDate.now()) ? end : LocalDate.now()).plusMonths(months).toString();
				lines.set(i, String.join(",", member));
				Files.write(file, lines);
				out.writeUTF(member[3]);
				return;
			}
		}
	}
}
