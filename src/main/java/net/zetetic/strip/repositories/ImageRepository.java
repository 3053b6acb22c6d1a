package net.zetetic.strip.repositories;

import java.util.ArrayList;
import java.util.List;

public class ImageRepository {

    /**
     * Builds a new, mutable list on each call, so changes a caller makes do not carry over to the
     * next call. There are 205 literal ids in total. Because these are literal numbers rather than
     * references to the generated resource class, they only match the build whose resource table
     * assigned them. Adding, removing or renaming a drawable can shift ids, and then these values
     * must be updated to match.
     */
    public List<Integer> getImageResources() {
        List<Integer> image_resources = new ArrayList<>();

        // drawable resource ids
        image_resources.add(2131230985);
        // The list order is the order callers receive. Any position a caller keeps refers to this
        // sequence, so inserting an id in the middle moves every later entry.
        image_resources.add(2131230986);
        image_resources.add(2131230987);
        image_resources.add(2131230988);
        image_resources.add(2131230989);
        image_resources.add(2131230990);
        image_resources.add(2131230997);
        image_resources.add(2131231003);
        image_resources.add(2131231006);
        image_resources.add(2131231008);
        image_resources.add(2131231010);
        image_resources.add(2131231011);
        image_resources.add(2131231012);
        image_resources.add(2131231014);
        image_resources.add(2131231015);
        image_resources.add(2131231016);
        image_resources.add(2131231017);
        image_resources.add(2131231020);
        image_resources.add(2131231021);
        image_resources.add(2131231022);
        image_resources.add(2131231023);
        image_resources.add(2131231024);
        image_resources.add(2131231025);
        image_resources.add(2131231027);
        image_resources.add(2131231028);
        image_resources.add(2131231029);
        image_resources.add(2131231030);
        image_resources.add(2131231031);
        image_resources.add(2131231032);
        image_resources.add(2131231033);
        image_resources.add(2131231034);
        image_resources.add(2131231035);
        image_resources.add(2131231036);
        image_resources.add(2131231037);
        image_resources.add(2131231038);
        image_resources.add(2131231039);
        image_resources.add(2131231040);
        image_resources.add(2131231041);
        image_resources.add(2131231044);
        image_resources.add(2131231048);
        image_resources.add(2131231049);
        image_resources.add(2131231051);
        image_resources.add(2131231052);
        image_resources.add(2131231053);
        image_resources.add(2131231054);
        image_resources.add(2131231055);
        image_resources.add(2131231056);
        image_resources.add(2131231057);
        image_resources.add(2131231058);
        image_resources.add(2131231059);
        image_resources.add(2131231060);
        image_resources.add(2131231061);
        image_resources.add(2131231062);
        image_resources.add(2131231063);
        image_resources.add(2131231064);
        image_resources.add(2131231065);
        image_resources.add(2131231066);
        image_resources.add(2131231068);
        image_resources.add(2131231070);
        image_resources.add(2131231073);
        image_resources.add(2131231074);
        image_resources.add(2131231075);
        image_resources.add(2131231076);
        image_resources.add(2131231078);
        image_resources.add(2131231080);
        image_resources.add(2131231081);
        image_resources.add(2131231083);
        image_resources.add(2131231084);
        image_resources.add(2131231086);
        image_resources.add(2131231087);
        image_resources.add(2131231088);
        image_resources.add(2131231089);
        image_resources.add(2131231090);
        image_resources.add(2131231091);
        image_resources.add(2131231092);
        image_resources.add(2131231093);
        image_resources.add(2131231095);
        image_resources.add(2131231096);
        image_resources.add(2131231097);
        image_resources.add(2131231098);
        image_resources.add(2131231099);
        image_resources.add(2131231100);
        image_resources.add(2131231101);
        image_resources.add(2131231102);
        image_resources.add(2131231104);
        image_resources.add(2131231106);
        image_resources.add(2131231109);
        image_resources.add(2131231110);
        image_resources.add(2131231113);
        image_resources.add(2131231114);
        image_resources.add(2131231115);
        image_resources.add(2131231116);
        image_resources.add(2131231117);
        image_resources.add(2131231118);
        image_resources.add(2131231119);
        image_resources.add(2131231120);
        image_resources.add(2131231121);
        image_resources.add(2131231122);
        image_resources.add(2131231123);
        image_resources.add(2131231124);
        image_resources.add(2131231125);
        image_resources.add(2131231126);
        image_resources.add(2131231127);
        image_resources.add(2131231128);
        image_resources.add(2131231129);
        image_resources.add(2131231131);
        image_resources.add(2131231132);
        image_resources.add(2131231133);
        image_resources.add(2131231134);
        image_resources.add(2131231135);
        image_resources.add(2131231136);
        image_resources.add(2131231137);
        image_resources.add(2131231139);
        image_resources.add(2131231140);
        image_resources.add(2131231142);
        image_resources.add(2131231143);
        image_resources.add(2131231144);
        image_resources.add(2131231145);
        image_resources.add(2131231146);
        image_resources.add(2131231147);
        image_resources.add(2131231148);
        image_resources.add(2131231151);
        image_resources.add(2131231152);
        image_resources.add(2131231153);
        image_resources.add(2131231154);
        image_resources.add(2131231156);
        image_resources.add(2131231157);
        image_resources.add(2131231158);
        image_resources.add(2131231159);
        image_resources.add(2131231160);
        image_resources.add(2131231161);
        image_resources.add(2131231168);
        image_resources.add(2131231169);
        image_resources.add(2131231170);
        image_resources.add(2131231171);
        image_resources.add(2131231172);
        image_resources.add(2131231175);
        image_resources.add(2131231178);
        image_resources.add(2131231179);
        image_resources.add(2131231180);
        image_resources.add(2131231181);
        image_resources.add(2131231182);
        image_resources.add(2131231183);
        image_resources.add(2131231184);
        image_resources.add(2131231185);
        image_resources.add(2131231186);
        image_resources.add(2131231188);
        image_resources.add(2131231189);
        image_resources.add(2131231190);
        image_resources.add(2131231191);
        // A second ascending run starts here. Its values fall into the gaps left by the first run,
        // so the list as a whole is not sorted. Appending new ids here keeps the positions of all
        // earlier entries.
        image_resources.add(2131230991);
        image_resources.add(2131230992);
        image_resources.add(2131230993);
        image_resources.add(2131230994);
        image_resources.add(2131230995);
        image_resources.add(2131230996);
        image_resources.add(2131230998);
        image_resources.add(2131230999);
        image_resources.add(2131231000);
        image_resources.add(2131231001);
        image_resources.add(2131231004);
        image_resources.add(2131231005);
        image_resources.add(2131231007);
        image_resources.add(2131231009);
        image_resources.add(2131231013);
        image_resources.add(2131231018);
        image_resources.add(2131231019);
        image_resources.add(2131231026);
        image_resources.add(2131231042);
        image_resources.add(2131231043);
        image_resources.add(2131231045);
        image_resources.add(2131231046);
        image_resources.add(2131231047);
        image_resources.add(2131231067);
        image_resources.add(2131231069);
        image_resources.add(2131231071);
        image_resources.add(2131231072);
        image_resources.add(2131231077);
        image_resources.add(2131231079);
        image_resources.add(2131231082);
        image_resources.add(2131231085);
        image_resources.add(2131231094);
        image_resources.add(2131231103);
        image_resources.add(2131231105);
        image_resources.add(2131231107);
        image_resources.add(2131231108);
        image_resources.add(2131231111);
        image_resources.add(2131231112);
        image_resources.add(2131231130);
        image_resources.add(2131231138);
        image_resources.add(2131231141);
        image_resources.add(2131231149);
        image_resources.add(2131231150);
        image_resources.add(2131231155);
        image_resources.add(2131231162);
        image_resources.add(2131231163);
        image_resources.add(2131231164);
        image_resources.add(2131231165);
        image_resources.add(2131231166);
        image_resources.add(2131231167);
        image_resources.add(2131231173);
        image_resources.add(2131231174);
        image_resources.add(2131231176);
        image_resources.add(2131231177);
        image_resources.add(2131231187);

        // Never empty, and each call returns the same values in the same order.
        return image_resources;
    }
}
